/*
 * Unchecked adapter failure with a message and an optional cause; CriptografiaAES throws it when
 * decryption fails.
 */
package adapter.exceptions;

public class AdapterErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdapterErrorException(String mensagem) {
		super(mensagem);
	}

	public AdapterErrorException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
