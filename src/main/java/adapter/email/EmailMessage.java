/*
 * A message with final fields, filled in steps by its Builder: the sender is fixed when the
 * builder is made, the other fields are set by chained calls, and build copies the builder's
 * current values into a new EmailMessage.
 */
package adapter.email;

/**
 * A message for EmailService: the content is HTML, and each address in to gets its own copy.
 */
public class EmailMessage {

	private final String from;
	private final String[] to;
	private final String subject;
	private final String content;
	private final String[] attachments;

	private EmailMessage(Builder builder) {
		this.from = builder.from;
		// The arrays are stored as given, not copied, so later changes to the caller's array show
		// in the message.
		this.to = builder.to;
		this.subject = builder.subject;
		this.content = builder.content;
		this.attachments = builder.attachments;
	}

	public String getFrom() {
		return from;
	}

	public String[] getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The same HTML type is returned for every message, whatever content holds.
	 */
	public String getMimeType() {
		return "text/html; charset=UTF-8";
	}

	public String[] getAttachments() {
		return attachments;
	}

	public static class Builder {

		private final String from;
		/**
		 * Recipients and attachments that are never set default to empty arrays; a subject or
		 * content that is never set stays null.
		 */
		private String[] to = new String[0];
		private String subject;
		private String content;
		private String[] attachments = new String[0];

		public Builder(String from) {
			this.from = from;
		}

		public Builder to(String[] to) {
			this.to = to;
			return this;
		}

		public Builder subject(String subject) {
			this.subject = subject;
			return this;
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder attachments(String[] attachments) {
			this.attachments = attachments;
			return this;
		}

		public EmailMessage build() {
			return new EmailMessage(this);
		}
	}
}
