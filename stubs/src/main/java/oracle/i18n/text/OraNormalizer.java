/*
 * Stand-in for oracle.i18n.text.OraNormalizer of the vendor's i18n jar, which no registry serves.
 * The XML library's normalize-unicode function asks for it, and composes with it for the
 * FULLY-NORMALIZED form; the composing is java.text.Normalizer's NFC.
 */
package oracle.i18n.text;

import java.text.Normalizer;

public class OraNormalizer {

	public static OraNormalizer getInstance() {
		return new OraNormalizer();
	}

	public String compose(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFC);
	}
}
