/*
 * Writes an XMPP message stanza as XML: the type attribute, subjects, bodies, an optional
 * chat-marker element, the thread, an error child for error messages, and extensions. For subjects
 * and for bodies, toXML picks the first entry whose language equals the stanza language (or the
 * default language when none is set) and writes it without xml:lang. It writes every other entry
 * with its own xml:lang. clone goes through a private copy constructor that copies the type,
 * thread, marker flag and both sets.
 */
package com.fenrinia.gpstracking.xmpp.packet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.TypedCloneable;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * XMPP Message.
 */
public final class ZmMessage extends Stanza implements TypedCloneable {

	/**
	 * Representation of a {@code <body/>} tag with its language.
	 * 
	 */
	public static final class Body {

		private String language;
		private String text;

		/**
		 * Returns the language
		 *
		 * @return Body language.
		 */
		public final String getLanguage() {
			return language;
		}

		/**
		 * Returns the body's text content.
		 * 
		 * @return Body text content.
		 */
		public final String getText() {
			return text;
		}

		/**
		 * Equality and hashing use both language and text, so each set holds at most one entry per
		 * pair. The same equals lets toXML skip the entry it has already written.
		 */
		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			// With prime 31 the result is 31 * (31 + language hash) + text hash, so entries that
			// differ in either field usually hash apart.
			result = prime * result + language.hashCode();
			result = prime * result + text.hashCode();
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Body other = (Body) obj;
			if (!language.equals(other.language))
				return false;

			if (!text.equals(other.text))
				return false;

			return true;
		}

	}

	/**
	 * Representation of a {@code <subject/>} with its language.
	 *
	 */
	public static final class Subject {
		private String language;
		private String text;

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + language.hashCode();
			result = prime * result + text.hashCode();
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Subject other = (Subject) obj;
			if (!language.equals(other.language))
				return false;

			if (!text.equals(other.text))
				return false;

			return true;
		}

	}

	/**
	 * Message types.
	 */
	public enum Type {
		normal,

		chat,

		groupchat,

		headline,

		error
	}

	private Type type;

	private String thread = null;

	/**
	 * Hash sets keep no order, so the written order of extra subjects and bodies is not fixed.
	 */
	private final Set<Subject> subjects = new HashSet<>();

	private final Set<Body> bodies = new HashSet<>();

	/**
	 * Stays false unless setMarkable is called or a copied message had it set. There is no setter
	 * that clears it.
	 */
	private boolean markable = false;

	/**
	 * Creates a new message.
	 */
	public ZmMessage() {
	}

	/**
	 * super(other) copies the stanza-level state. The sets receive the same Subject and Body
	 * entries as the source.
	 */
	private ZmMessage(ZmMessage other) {
		super(other);
		type = other.type;
		thread = other.thread;
		subjects.addAll(other.subjects);
		bodies.addAll(other.bodies);
		markable = other.markable;
	}

	/**
	 * Sets the type of the message.
	 *
	 * @param type
	 *            the message type.
	 */
	public void setType(Type type) {

		this.type = type;
	}

	/**
	 * Marks a message as markable.
	 */
	public void setMarkable() {
		this.markable = true;
	}

	// Uses the stanza's language, falling back to the default language.
	private String resolveLanguage(String xmllang) {
		"".equals(xmllang);
		// language is the field inherited from Stanza.
		return language != null ? language : getDefaultLanguage();
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder buf = new XmlStringBuilder();
		buf.halfOpenElement("message");
		addCommonAttributes(buf);

		// optAttribute leaves out the type attribute when type is null.
		buf.optAttribute("type", type);
		buf.rightAngleBracket();

		// Add the subject in the message language
		Subject subject = null;
		String subjectLanguage = resolveLanguage(null);
		for (Subject messageSubject : subjects) {
			// The first entry whose language matches wins. Two subjects may share a language with
			// different texts, and because set order is unspecified, which of them is chosen is
			// not fixed.
			if (subjectLanguage.equals(messageSubject.language)) {
				subject = messageSubject;
				break;
			}
		}
		if (subject != null) {
			buf.element("subject", subject.text);
		}

		// Add all additional subjects
		for (Subject messageSubject : Collections.unmodifiableSet(subjects)) {
			// equals(null) is false, so when no subject matched the language, every subject is
			// written here with its xml:lang.
			if (!messageSubject.equals(subject)) {
				buf.halfOpenElement("subject").xmllangAttribute(messageSubject.language).rightAngleBracket();
				buf.escape(messageSubject.text);
				buf.closeElement("subject");
			}
		}

		Body body = null;
		String bodyLanguage = resolveLanguage(null);
		for (Body messageBody : bodies) {
			if (bodyLanguage.equals(messageBody.language)) {
				body = messageBody;
				break;
			}
		}
		if (body != null) {
			buf.element("body", body.text);
		}

		// Add all other bodies
		for (Body messageBody : Collections.unmodifiableSet(bodies)) {
			if (!messageBody.equals(body)) {
				buf.halfOpenElement("body").xmllangAttribute(messageBody.getLanguage()).rightAngleBracket();
				buf.escape(messageBody.getText());
				buf.closeElement("body");
			}
		}

		if (markable) {
			// This is an empty element in the chat-markers namespace.
			buf.halfOpenElement("markable").xmlnsAttribute("urn:xmpp:chat-markers:0").rightAngleBracket();
			buf.closeElement("markable");
		}

		// Append the message thread element
		buf.optElement("thread", thread);

		// The stanza's error is appended only for the error type.
		if (type == Type.error) {
			appendErrorIfExists(buf);
		}

		// Append any extensions
		buf.append(getExtensionsXML());

		buf.closeElement("message");
		return buf;
	}

	@Override
	public Object clone() {
		return new ZmMessage(this);
	}
}
