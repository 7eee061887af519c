/*
 * Unchecked exception that always carries both a message and its cause.
 */
package rotinas.adapter.exception;

public class ErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ErrorException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
