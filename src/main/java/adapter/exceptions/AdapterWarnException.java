/*
 * Unchecked exception that carries only a message, with no cause.
 */
package adapter.exceptions;

public class AdapterWarnException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdapterWarnException(String mensagem) {
		super(mensagem);
	}
}
