import strings.StringTable;

public class ProfanityFilter {
	static boolean applyMask = true;

	static int modeCount = 3;
	static int[] codes;
	static char[][] fuzzyPatterns;
	static byte[][][] fuzzyRules;
	static char[][] wordPatterns;
	static byte[][][] wordRules;
	static char[][] rulePatterns;
	static int[] ruleModes;

	/** Terms that are copied back unmasked from the original input */
	static String[] keywords = {StringTable.get(5410), StringTable.get(5415), StringTable.get(5422),
			StringTable.get(5428), StringTable.get(5434)};

	public final static void loadTables(PacketBuffer codesBuf,
			PacketBuffer fuzzyBuf, PacketBuffer wordsBuf, PacketBuffer rulesBuf) {
		loadFuzzyRules(fuzzyBuf);
		loadWordRules(wordsBuf);
		loadCodes(codesBuf);
		loadRulePatterns(rulesBuf);
	}

	/** Load the swear patterns */
	public final static void loadRulePatterns(PacketBuffer buf) {
		int count = buf.readInt();
		rulePatterns = new char[count][];
		ruleModes = new int[count];
		for (int i = 0; i < count; i++) {
			ruleModes[i] = buf.readUnsignedByte();
			char[] chars = new char[buf.readUnsignedByte()];
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) buf.readUnsignedByte();
			}
			rulePatterns[i] = chars;
		}
	}

	/** Load the general swear patterns */
	public final static void loadFuzzyRules(PacketBuffer buf) {
		int count = buf.readInt();
		fuzzyPatterns = new char[count][];
		fuzzyRules = new byte[count][][];
		loadPatternTable(buf, fuzzyPatterns, fuzzyRules);
	}

	/** Load the word fragment patterns */
	public final static void loadWordRules(PacketBuffer buf) {
		int count = buf.readInt();
		wordPatterns = new char[count][];
		wordRules = new byte[count][][];
		loadPatternTable(buf, wordPatterns, wordRules);
	}

	public final static void loadCodes(PacketBuffer buf) {
		int count = buf.readInt();
		codes = new int[count];
		for (int i = 0; i < codes.length; i++)
			codes[i] = buf.readUnsignedShort();
	}

	/** Load a pattern table */
	public final static void loadPatternTable(PacketBuffer buf, char[][] patterns, byte[][][] rules) {
		for (int i = 0; i < patterns.length; i++) {
			char[] chars = new char[buf.readUnsignedByte()];
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) buf.readUnsignedByte();
			}
			patterns[i] = chars;

			byte[][] pairs = new byte[buf.readInt()][2];
			for (int j = 0; j < pairs.length; j++) {
				pairs[j][0] = (byte) buf.readUnsignedByte();
				pairs[j][1] = (byte) buf.readUnsignedByte();
			}

			if (pairs.length > 0) {
				rules[i] = pairs;
			}
		}
	}

	/** Apply the filter to the given input string */
	public final static String maskProfanity(String input) {
		char[] v = input.toLowerCase().toCharArray();
		applyRulePatterns(v);
		applyFuzzyRules(v);
		applyWordRules(v);
		maskNumbers(v);
		for (int j = 0; j < keywords.length; j++) {
			int k = -1;
			while ((k = input.indexOf(keywords[j], k + 1)) != -1) {
				char[] chars = keywords[j].toCharArray();
				for (int l = 0; l < chars.length; l++) {
					v[l + k] = chars[l];
				}
			}
		}
		if (applyMask) {
			restoreCase(input.toCharArray(), v);
			lowerMidWordCaps(v);
		}
		return new String(v);
	}

	/** Restores the upper-case letters of the original input outside the
	 * masked areas */
	public final static void restoreCase(char[] o, char[] n) {
		for (int i = 0; i < o.length; i++) {
			if (n[i] != '*') {
				if (isUpperLetter(o[i])) {
					n[i] = o[i];
				}
			}
		}
	}

	/** Lower-cases capitals in the middle of a word */
	public final static void lowerMidWordCaps(char[] v) {
		boolean wordStart = true;
		for (int i = 0; i < v.length; i++) {
			char c = v[i];
			if (isLetter(c)) {
				if (wordStart) {
					if (isLowerLetter(c)) {
						wordStart = false;
					}
				} else {
					if (isUpperLetter(c)) {
						v[i] = (char) ((c + 97) - 65);
					}
				}
			} else {
				wordStart = true;
			}
		}
	}

	/** Applies all the fuzzy pattern rules */
	public final static void applyFuzzyRules(char[] v) {
		for (int pass = 0; pass < 2; pass++) {
			for (int i = fuzzyPatterns.length - 1; i >= 0; i--) {
				matchFuzzy(v, fuzzyPatterns[i], fuzzyRules[i]);
			}
		}
	}

	/** Applies the word fragment rules */
	public final static void applyWordRules(char[] v) {
		for (int i = wordPatterns.length - 1; i >= 0; i--) {
			matchFuzzy(v, wordPatterns[i], wordRules[i]);
		}
	}

	/** Apply the fixed rules */
	public final static void applyRulePatterns(char[] v) {
		char[] left = v.clone();
		matchFuzzy(left, new char[] {'d', 'o', 't'}, null);
		char[] right = v.clone();
		matchFuzzy(right, new char[] {'s', 'l', 'a', 's', 'h'}, null);
		for (int i = 0; i < rulePatterns.length; i++) {
			matchRule(v, left, right, rulePatterns[i], ruleModes[i]);
		}
	}

	/** Applies a given swear rule, removing the terms that match */
	public final static void matchRule(char[] v, char[] left, char[] right, char[] pattern, int matchType) {
		if (pattern.length > v.length) {
			return;
		}
		for (int i = 0; i <= v.length - pattern.length; i++) {
			int j = i;
			int patternIndex = 0;
			while (j < v.length) {
				int matchOffset = 0;
				char current = v[j];
				char next = (char) 0;
				if ((j + 1) < v.length) {
					next = v[j + 1];
				}
				if (patternIndex < pattern.length) {
					matchOffset = simpleCharMatch(pattern[patternIndex], current, next);
					if (matchOffset > 0) {
						j += matchOffset;
						patternIndex++;
						continue;
					}
				}
				if (patternIndex == 0) {
					break;
				}
				matchOffset = simpleCharMatch(pattern[patternIndex - 1], current, next);
				if (matchOffset > 0) {
					j += matchOffset;
				} else if (patternIndex < pattern.length && isSeparator(current)) {
					j++;
				} else {
					break;
				}
			}
			if (patternIndex >= pattern.length) {
				boolean match = false;
				int start = i;
				int end = j - 1;
				int startLevel = checkLeft(v, left, start);
				int endLevel = checkRight(v, right, end);
				if (matchType == 1 && startLevel > 0 && endLevel > 0) {
					match = true;
				}
				if (matchType == 2 && (startLevel > 2 && endLevel > 0 || startLevel > 0 && endLevel > 2)) {
					match = true;
				}
				if (matchType == 3 && startLevel > 0 && endLevel > 2) {
					match = true;
				}
				if (match) {
					if (startLevel > 2) {
						boolean star = false;
						if (startLevel == 4) {
							for (int k = start - 1; k >= 0; k--) {
								if (!star) {
									if (left[k] == '*') {
										star = true;
										start = k;
									}
								} else if (left[k] == '*') {
									start = k;
								} else {
									break;
								}
							}
						}
						boolean word = false;
						for (int k = start - 1; k >= 0; k--) {
							if (!word) {
								if (!isSeparator(v[k])) {
									word = true;
									start = k;
								}
							} else if (!isSeparator(v[k])) {
								start = k;
							} else {
								break;
							}
						}
					}
					if (endLevel > 2) {
						boolean star = false;
						if (endLevel == 4) {
							for (int k = end + 1; k < v.length; k++) {
								if (!star) {
									if (right[k] == '*') {
										star = true;
										end = k;
									}
								} else if (right[k] == '*') {
									end = k;
								} else {
									break;
								}
							}
						}
						boolean word = false;
						for (int k = end + 1; k < v.length; k++) {
							if (!word) {
								if (!isSeparator(v[k])) {
									word = true;
									end = k;
								}
							} else if (!isSeparator(v[k])) {
								end = k;
							} else {
								break;
							}
						}
					}
					for (int k = start; k <= end; k++) {
						v[k] = '*';
					}
				}
			}
		}
	}

	/** Classifies the context to the left of the match (0 to 4) */
	public final static int checkLeft(char[] v, char[] left, int offset) {
		if (offset == 0) {
			return 2;
		}
		for (int i = offset - 1; i >= 0; i--) {
			if (isSeparator(v[i])) {
				if (v[i] == ',' || v[i] == '.') {
					return 3;
				}
			} else {
				break;
			}
		}
		int c = 0;
		for (int i = offset - 1; i >= 0; i--) {
			if (isSeparator(left[i])) {
				if (left[i] == '*') {
					c++;
				}
			} else {
				break;
			}
		}
		if (c >= 3) {
			return 4;
		}
		if (!isSeparator(v[offset - 1])) {
			return 0;
		} else {
			return 1;
		}
	}

	/** Classifies the context to the right of the match (0 to 4) */
	public final static int checkRight(char[] v, char[] right, int offset) {
		if ((offset + 1) == v.length) {
			return 2;
		}
		for (int i = offset + 1; i < v.length; i++) {
			if (isSeparator(v[i])) {
				if (v[i] == '\\' || v[i] == '/') {
					return 3;
				}
			} else {
				break;
			}
		}
		int c = 0;
		for (int i = offset + 1; i < v.length; i++) {
			if (isSeparator(right[i])) {
				if (right[i] == '*') {
					c++;
				}
			} else {
				break;
			}
		}
		if (c >= 5) {
			return 4;
		}
		if (!isSeparator(v[offset + 1])) {
			return 0;
		} else {
			return 1;
		}
	}

	/** Match a fuzzy pattern against the given input, removing any matches */
	public final static void matchFuzzy(char[] str, char[] pattern, byte[][] rules) {
		if (pattern.length > str.length) {
			return;
		}
		for (int i = 0; i <= str.length - pattern.length; i++) {
			int j = i;
			int patternIndex = 0;
			boolean weirdChar = false;
			while (j < str.length) {
				int matchOffset = 0;
				char current = str[j];
				char next = (char) 0;
				if ((j + 1) < str.length) {
					next = str[j + 1];
				}
				if (patternIndex < pattern.length) {
					matchOffset = extendedCharMatch(pattern[patternIndex], current, next);
					if (matchOffset > 0) {
						j += matchOffset;
						patternIndex++;
						continue;
					}
				}
				if (patternIndex == 0) {
					break;
				}
				matchOffset = extendedCharMatch(pattern[patternIndex - 1], current, next);
				if (matchOffset > 0) {
					j += matchOffset;
				} else if (patternIndex < pattern.length && isRareLetter(current)) {
					if (isSeparator(current) && (current) != '\'') {
						weirdChar = true;
					}
					j++;
				} else {
					break;
				}
			}
			if (patternIndex >= pattern.length) {
				boolean match = true;
				if (!weirdChar) {
					int before1 = (i - 1) >= 0 ? str[i - 1] : ' ';
					int after1 = (j < str.length) ? str[j] : ' ';
					byte before = alphabetIndex((char) before1);
					byte after = alphabetIndex((char) after1);
					if (rules != null && containsPair(rules, before, after)) {
						match = false;
					}
				} else {
					// Unless the match borders on separators at both ends, it
					// only stands if a nearby short word is not a listed one
					boolean beforeSeparator = i - 1 < 0
							|| (isSeparator(str[i - 1]) && str[i - 1] != '\'');
					boolean afterSeparator = j >= str.length
							|| (isSeparator(str[j]) && str[j] != '\'');
					if (!beforeSeparator || !afterSeparator) {
						match = false;
						int checkStart = beforeSeparator ? i : i - 2;
						for (int k = checkStart; !match && k < j; k++) {
							if (k >= 0) {
								if (isSeparator(str[k]) && str[k] != '\'') {
									continue;
								}
								char[] word = new char[3];
								int ptr = 0;
								while (ptr < word.length
										&& (k + ptr) < str.length
										&& !(isSeparator(str[k + ptr]) && str[k
												+ ptr] != '\'')) {
									word[ptr] = str[k + ptr];
									ptr++;
								}
								if (ptr == 0) {
									continue;
								}
								if (ptr < word.length
										&& (k - 1) >= 0
										&& (!isSeparator(str[k - 1]) || str[k
												- 1] == '\'')) {
									continue;
								}
								if (isListedWord(word)) {
									continue;
								}
								match = true;
							}
						}
					}
				}
				if (match) {
					for (int k = i; k < j; k++) {
						str[k] = '*';
					}
				}
			}
		}
	}

	/** Check whether the pair bytes is contained in the sorted array */
	public final static boolean containsPair(byte[][] array, byte before, byte after) {
		int startIndex = 0;
		if (array[0][0] == before && array[0][1] == after) {
			return true;
		}
		int endIndex = array.length - 1;
		if (array[endIndex][0] == before && array[endIndex][1] == after) {
			return true;
		}
		do {
			int curIndex = (startIndex + endIndex) / 2;
			if (array[curIndex][0] == before
					&& array[curIndex][1] == after) {
				return true;
			}
			if (before < array[curIndex][0] || before == array[curIndex][0]
					&& after < array[curIndex][1]) {
				endIndex = curIndex;
			} else {
				startIndex = curIndex;
			}
		} while (startIndex != endIndex && startIndex + 1 != endIndex);
		return false;
	}

	/** Performs a character match (0 for no match) */
	public final static int simpleCharMatch(char pattern, char current, char next) {
		if (pattern == current) {
			return 1;
		}
		if (pattern == 'e' && current == '3') {
			return 1;
		}
		if (pattern == 't' && (current == '7' || current == '+')) {
			return 1;
		}
		if (pattern == 'a' && (current == '4' || current == '@')) {
			return 1;
		}
		if (pattern == 'o' && current == '0') {
			return 1;
		}
		if (pattern == 'i' && current == '1') {
			return 1;
		}
		if (pattern == 's' && current == '5') {
			return 1;
		}
		if (pattern == 'f' && current == 'p' && next == 'h') {
			return 2;
		}
		if (pattern == 'g' && current == '9') {
			return 1;
		}
		return 0;
	}

	/** Performs a fuzzy character match (0 for no match) */
	public final static int extendedCharMatch(char p, char c, char n) {
		if (p == '*') {
			return 0;
		}
		if (p == c) {
			return 1;
		}
		if (p == 'a' || p == 'b' || p == 'c' || p == 'd' || p == 'e'
				|| p == 'f' || p == 'g' || p == 'h' || p == 'i' || p == 'j'
				|| p == 'k' || p == 'l' || p == 'm' || p == 'n' || p == 'o'
				|| p == 'p' || p == 'q' || p == 'r' || p == 's' || p == 't'
				|| p == 'u' || p == 'v' || p == 'w' || p == 'x' || p == 'y'
				|| p == 'z') {
			if (p == 'a') {
				if (c == '4' || c == '@') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'b') {
				if (c == '1' && n == '3') {
					return 2;
				} else {
					return 0;
				}
			} else if (p == 'c') {
				if (c == '(') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'd') {
				return 0;
			} else if (p == 'e') {
				if (c == '3') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'f') {
				if (c == 'p' && n == 'h') {
					return 2;
				} else {
					return 0;
				}
			} else if (p == 'g') {
				if (c == '9' || c == '6') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'h') {
				return 0;
			} else if (p == 'i') {
				if (c == 'y' || c == 'l' || c == 'j' || c == '1' || c == '!'
						|| c == ':' || c == ';') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'j') {
				return 0;
			} else if (p == 'k') {
				return 0;
			} else if (p == 'l') {
				if (c == '1') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'm') {
				return 0;
			} else if (p == 'n') {
				return 0;
			} else if (p == 'o') {
				if (c == '0' || c == '*') {
					return 1;
				} else if (c == '(' && n == ')') {
					return 2;
				} else {
					return 0;
				}
			} else if (p == 'p') {
				return 0;
			} else if (p == 'q') {
				return 0;
			} else if (p == 'r') {
				return 0;
			} else if (p == 's') {
				if (c == '5' || c == 'z' || c == '$') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 't') {
				if (c == '7') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'u') {
				if (c == 'v') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == 'v') {
				return 0;
			} else if (p == 'w') {
				if (c == 'v' && n == 'v') {
					return 2;
				} else {
					return 0;
				}
			} else if (p == 'x') {
				if (c == ')' && n == '(') {
					return 2;
				} else {
					return 0;
				}
			} else if (p == 'y') {
				return 0;
			} else if (p == 'z') {
				return 0;
			}
		} else if (p == '0' || p == '1' || p == '2' || p == '3' || p == '4'
				|| p == '5' || p == '6' || p == '7' || p == '8' || p == '9') {
			if (p == '0') {
				if (c == 'o' || c == 'O') {
					return 1;
				} else if (c == '(' && n == ')') {
					return 2;
				} else {
					return 0;
				}
			} else if (p == '1') {
				if (c == 'l') {
					return 1;
				} else {
					return 0;
				}
			} else if (p == '2') {
				return 0;
			} else if (p == '3') {
				return 0;
			} else if (p == '4') {
				return 0;
			} else if (p == '5') {
				return 0;
			} else if (p == '6') {
				return 0;
			} else if (p == '7') {
				return 0;
			} else if (p == '8') {
				return 0;
			} else if (p == '9') {
				return 0;
			}
		} else if (p == '-') {
			return 0;
		} else if (p == ',') {
			if (c == '.') {
				return 1;
			} else {
				return 0;
			}
		} else if (p == '.') {
			if (c == ',') {
				return 1;
			} else {
				return 0;
			}
		} else if (p == '(') {
			return 0;
		} else if (p == ')') {
			return 0;
		} else if (p == '!') {
			if (c == 'i') {
				return 1;
			} else {
				return 0;
			}
		} else if (p == '\'') {
			return 0;
		}
		return 0;
	}

	/** Converts alphabet characters to indices */
	public final static byte alphabetIndex(char c) {
		if (c >= 'a' && c <= 'z') {
			return (byte) (((c - 97) + 1));
		}
		if (c == '\'') {
			return 28;
		}
		if (c >= '0' && c <= '9') {
			return (byte) ((c - 48) + 29);
		}
		return 27;
	}

	/** Masks runs of four numbers up to 255, like IP addresses */
	public final static void maskNumbers(char[] v) {
		int digitCount = 0;
		int i = 0;
		int start = 0;
		int prev = 0;
		while ((i = indexOfDigit(v, prev)) != -1) {
			boolean valid = true;
			for (int j = prev; j >= 0 && j < i && valid; j++) {
				if (!isSeparator(v[j]) && !isRareLetter(v[j])) {
					valid = false;
				}
			}
			if (!valid) {
				digitCount = 0;
			}
			if (digitCount == 0) {
				start = i;
			}
			int endj = indexOfNonDigit(v, i);
			prev = endj;
			int k = 0;
			for (int j = i; j < endj; j++) {
				k = (k * 10) + (v[j] - 48);
			}
			boolean digits = true;
			if (k > 0xFF || (endj - i) > 8) {
				digits = false;
			}
			if (digits) {
				digitCount++;
			} else {
				digitCount = 0;
			}
			if (digitCount == 4) {
				for (int j = start; j < endj; j++) {
					v[j] = '*';
				}
				digitCount = 0;
			}
		}
	}

	/** Finds next digit character */
	public final static int indexOfDigit(char[] c, int offset) {
		for (int i = offset; i < c.length && i >= 0; i++) {
			if (c[i] >= '0' && c[i] <= '9') {
				return i;
			}
		}
		return -1;
	}

	/** Finds next non-digit character */
	public final static int indexOfNonDigit(char[] c, int offset) {
		for (int i = offset; i < c.length && i >= 0; i++) {
			if (c[i] < '0' || c[i] > '9') {
				return i;
			}
		}
		return c.length;
	}

	public final static boolean isSeparator(char c) {
		if (!isLetter(c) && !isDigit(c)) {
			return true;
		}
		return false;
	}

	public final static boolean isRareLetter(char c) {
		if (c >= 'a' && c <= 'z') {
			if (c == 'v' || c == 'x' || c == 'j' || c == 'q' || c == 'z') {
				return true;
			}
			return false;
		}
		return true;
	}

	public final static boolean isLetter(char c) {
		if ((c >= 'a' && c <= 'z') || c >= 'A' && c <= 'Z') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean isDigit(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		}
		return false;
	}

	public final static boolean isLowerLetter(char c) {
		if (c >= 'a' && c <= 'z') {
			return true;
		}
		return false;
	}

	public final static boolean isUpperLetter(char c) {
		if (c >= 'A' && c <= 'Z') {
			return true;
		}
		return false;
	}

	/** Checks if the word is all digits or its hash is in the code table */
	public final static boolean isListedWord(char[] word) {
		boolean allIntegers = true;
		for (int i = 0; i < word.length; i++) {
			if (!isDigit(word[i]) && word[i] != '\u0000') {
				allIntegers = false;
			}
		}
		if (allIntegers) {
			return true;
		}
		int hash = hashWord(word);
		int startIndex = 0;
		if (hash == codes[startIndex]) {
			return true;
		}
		int endIndex = codes.length - 1;
		if (hash == codes[endIndex]) {
			return true;
		}
		do {
			int curIndex = (startIndex + endIndex) / 2;
			if (hash == codes[curIndex]) {
				return true;
			}
			if (hash < codes[curIndex]) {
				endIndex = curIndex;
			} else {
				startIndex = curIndex;
			}
		} while (startIndex != endIndex && startIndex + 1 != endIndex);
		return false;
	}

	/** Custom hashing algorithm */
	public final static int hashWord(char[] word) {
		if (word.length > 6) {
			return 0;
		}
		int hash = 0;
		for (int i = 0; i < word.length; i++) {
			char c = word[(word.length - i) - 1];
			if (c >= 'a' && c <= 'z') {
				hash = (hash * 38) + (c - 97) + 1;
			} else if (c == '\'') {
				hash = (hash * 38) + 27;
			} else if (c >= '0' && c <= '9') {
				hash = (hash * 38) + ((c - 48) + 28);
			} else if (c != '\u0000') {
				return 0;
			}
		}
		return hash;
	}
}
