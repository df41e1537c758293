/*
 * Sorts characters into spacing classes for vertical text layout. typeOf returns NOEXCEPT for any
 * unmapped character. The lookup table is filled once by the static block, where later puts
 * overwrite earlier ones for the same character. Each class carries rotation and offset values
 * that VerticalTextRenderer applies to every glyph.
 */
package jp.solvolin.manga_kit.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CharClassifier {

	public static final CharSpacing typeOf(Character c) {
		CharSpacing type = charTypes.get(c);
		return type == null ? CharSpacing.NOEXCEPT : type;
	}

	/**
	 * Declared before the static block, so the map exists by the time the block fills it.
	 */
	static Map<Character, CharSpacing> charTypes = new HashMap<Character, CharSpacing>();

	static {
        List<Character> alphabet = new ArrayList<Character>();
        for(char c = 'a'; c <= 'z'; c++) {
            alphabet.add(c);
        }
        for(char c = 'ａ'; c <= 'ｚ'; c++) {
        	alphabet.add(c);
        }
        for(char c = 'A'; c <= 'Z'; c++) {
            alphabet.add(c);
        }
        for(char c = 'Ａ'; c <= 'Ｚ'; c++) {
        	alphabet.add(c);
        }
        // The ASCII '/' and the full-width slash both count as alphabet here.
        String symbols = new String(";；:：.@/\\／\"'");
        for(int i = 0; i < symbols.length(); i++) {
        	alphabet.add(symbols.charAt(i));
        }

        for(int i = 0; i < alphabet.size(); i++) {
        	charTypes.put(alphabet.get(i), CharSpacing.ALPHABET);
        }
        
        // The hiragana range also takes in small kana such as ぃ and voiced kana such as が; the
        // small-kana puts below must come after this loop so that they overwrite it.
        for(char c = 'あ'; c <= 'ん'; c++) {
            charTypes.put(c, CharSpacing.HIRAKANA);
        }
        // Likewise this range takes in small katakana such as ィ, which are reclassified below.
        for(char c = 'ア'; c <= 'ン'; c++) {
            charTypes.put(c, CharSpacing.KATAKANA);
        }

        String jcs = new String("ぁぃぅぇぉっゃゅょゎ");
        for(int i = 0; i < jcs.length(); i++) {
        	charTypes.put(jcs.charAt(i), CharSpacing.SMALL_HIRAKANA);
        }
        String kcs = new String("ァィゥェォヵヶッャュョヮ");
        for(int i = 0; i < kcs.length(); i++) {
        	charTypes.put(kcs.charAt(i), CharSpacing.SMALL_KATAKANA);
        }

        String os0 = new String("({[“‘<");
        String cs0 = new String(")}]”’>");
        for(int i = 0; i < os0.length(); i++) {
            charTypes.put(os0.charAt(i), CharSpacing.OPEN_SCOPE0);
        }
        for(int i = 0; i < cs0.length(); i++) {
            charTypes.put(cs0.charAt(i), CharSpacing.CLOSE_SCOPE0);
        }
        // '【' and '】' each appear twice; the second put repeats the same class and changes
        // nothing.
        String os1 = new String("（「【『［〚〈《【〔｛〘＜");
        String cs1 = new String("）」】』］〛〉》】〕｝〙＞");
        for(int i = 0; i < os1.length(); i++) {
            charTypes.put(os1.charAt(i), CharSpacing.OPEN_SCOPE1);
        }
        for(int i = 0; i < cs1.length(); i++) {
            charTypes.put(cs1.charAt(i), CharSpacing.CLOSE_SCOPE1);
        }
        // Wave dash, tilde, long-vowel mark, hyphen and minus sign, all turned upright along the
        // column by the STICK class.
        String sc = new String("\u301c~\u30fc-\u2212");
        for(int i = 0; i < sc.length(); i++) {
        	charTypes.put(sc.charAt(i), CharSpacing.STICK);
        }

        String kuten = new String("、");
        for(int i = 0; i < kuten.length(); i++) {
        	charTypes.put(kuten.charAt(i), CharSpacing.KUTEN);
        }
        String toten = new String("。");
        for(int i = 0; i < toten.length(); i++) {
        	charTypes.put(toten.charAt(i), CharSpacing.TOTEN);
        }

    }

	/**
	 * Arguments are widthScale, rotation in degrees, and x and y offsets as fractions of the text
	 * size; a negative y moves the glyph up the canvas. For example, KUTEN at size 104 shifts 62.4
	 * pixels right and 62.4 up.
	 */
	enum CharSpacing {

		ALPHABET(0f, 0f, 0f, 0f),

		SMALL_HIRAKANA(0.8f, 0f, 0.2f, -0.2f),

		SMALL_KATAKANA(0.8f, 0f, 0.2f, -0.2f),

		KUTEN(1f, 0f, 0.6f, -0.6f),

		TOTEN(1f, 0f, 0.6f, -0.6f),

		OPEN_SCOPE0(1f, 0f, 0f, 0f),

		CLOSE_SCOPE0(1f, 0f, 0.3f, 0f),

		OPEN_SCOPE1(1f, 0f, 0f, 0f),

		CLOSE_SCOPE1(1f, 0f, 0f, 0f),

		/**
		 * A 90 degree turn, so long marks and dashes run along the vertical column.
		 */
		STICK(1f, 90f, 0.1f, 0.1f),

		HIRAKANA(1f, 0f, 0f, 0f),

		KATAKANA(1f, 0f, 0f, 0f),

		NOEXCEPT(1f, 0f, 0f, 0f);

		float widthScale;

		float rotation;

		float offsetX;

		float offsetY;

		CharSpacing(float widthScale, float rotation, float offsetX, float offsetY) {

			this.widthScale = widthScale;
			this.rotation = rotation;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}

		public float getRotation() {
			return rotation;
		}

		public float getOffsetX() {
			return offsetX;
		}

		public float getOffsetY() {
			return offsetY;
		}

	}

}
