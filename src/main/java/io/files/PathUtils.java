package io.files;

import java.io.File;

/**
 * Normalizes paths to one separator; null marks an invalid path or a ".." above the root.
 */
public class PathUtils {
	/** The system-dependent default name-separator character */
	public static final char SEPARATOR_CHAR;

	/** The separator character that is not SEPARATOR_CHAR */
	public static char ALT_SEPARATOR;

	static {
		if ((SEPARATOR_CHAR = File.separatorChar) == '\\') {
			ALT_SEPARATOR = '/';
		} else {
			ALT_SEPARATOR = '\\';
		}
	}

	public static String normalize(String path) {
		char sep = SEPARATOR_CHAR;
		if (path == null) {
			return null;
		}
		// A 0 byte in a path is used by several injection attacks.
		int i = path.length();
		// Any NUL character rejects the whole path with an exception before any other check.
		for (int x = 0; x < i; x++) {
			if (path.charAt(x) == 0) {
				throw new IllegalArgumentException(
						"Null byte present in file/path name. There are no "
								+ "known legitimate use cases for such data, but several injection attacks may use it");
			}
		}
		// result holds the path being normalized; sepIndex is its used length.
		int sepIndex;
		char result[];
		int length = path.length();
		if (length == 0) {
			return path;
		}
		// Length of the prefix; negative if the path is invalid
		int prefixLength = getPrefixLength(path);
		if (prefixLength >= 0) {
			// whether the result keeps a trailing separator
			boolean foundSlash = false;
			result = new char[length + 2 /* In case we need a trailing separator */];
			sepIndex = length - 1;
			path.getChars(0, path.length(), result, 0);
			// Use a single kind of separator
			char otherSep = sep == SEPARATOR_CHAR ? ALT_SEPARATOR : SEPARATOR_CHAR;
			for (i = 0; i < result.length; i++) {
				if (result[i] == otherSep) {
					result[i] = sep;
				}
			}
			sepIndex++;
			// A separator is appended so every segment ends in one and the loops below match "x/"
			// alike; foundSlash decides whether it is dropped at the end. "a/b" is worked as
			// "a/b/" and returns "a/b".
			if (result[sepIndex - 1] != sep) {
				// Add a foward slash
				result[sepIndex++] = sep;
				foundSlash = false;
			} else {
				foundSlash = true;
			}
			// Then look for double slashes
			for (i = prefixLength + 1; i < sepIndex; i++) {
				if ((result[i] == sep) && (result[i - 1] == sep)) {
					System.arraycopy(result, i, result, i - 1, sepIndex - i);
					sepIndex--;
					i--;
				}
			}
			// Remove "." segments
			for (i = prefixLength + 1; i < sepIndex; i++) {
				// "a/./b" becomes "a/b"; the first test covers a "." right after the prefix.
				if ((result[i] == sep) && (result[i - 1] == '.')
						&& (i == prefixLength + 1 || result[i - 2] == sep)) {
					if (i == sepIndex - 1) {
						// Path ended with "/."
						foundSlash = true;
					}
					System.arraycopy(result, i + 1, result, i - 1, sepIndex - i); // delete
																					// x/./y
					sepIndex -= 2;
					i--;
				}
			}
			// Remove ".." segments together with the segment before them
			for (i = prefixLength + 2; i < sepIndex; i++) {
				if ((result[i] == sep) && (result[i - 1] == '.')
						&& (result[i - 2] == '.')
						&& (i == prefixLength + 2 || result[i - 3] == sep)) {
					// A ".." right after the prefix has no parent: "../a" and "/../a" give null.
					if (i == prefixLength + 2) {
						// We're referencing up past our root
						return null;
					}
					if (i == sepIndex - 1) {
						// Path ended with "/.."
						foundSlash = true;
					}
					// find the top of the parent we're trying to remove
					int j;
					// Starts at i - 4, the last character of the parent segment, since i - 3 is
					// its separator.
					for (j = i - 4; j >= prefixLength; j--) {
						if (result[j] == sep) {
							break;
						}
					}
					// The parent is the first segment, so everything from the prefix to the ".."
					// goes. "a/../b" becomes "b".
					if (j < prefixLength) {
						// At the root
						System.arraycopy(result, i + 1, result, prefixLength,
								sepIndex - i);
						sepIndex -= (i + 1 - prefixLength);
						i = prefixLength + 1;
					} else {
						System.arraycopy(result, i + 1, result, j + 1, sepIndex - i);
						sepIndex -= (i - j);
						i = j + 1;
					}
				}
			}
			// A path that reduces to nothing, such as "./", gives "".
			if (sepIndex <= 0) {
				return "";
			}
			// Only the prefix is left, such as "/", and it is kept whole.
			if (sepIndex <= prefixLength) {
				return new String(result, 0, sepIndex);
			}
			if (foundSlash) {
				// Keep the trailing separator
				return new String(result, 0, sepIndex);
			}
			return new String(result, 0, sepIndex - 1);
		}
		return null;
	}

	public static String resolve(String prefix, String suffix) {
		// An invalid suffix gives null; a suffix with its own prefix ignores the prefix argument.
		if (getPrefixLength(suffix) < 0) {
			return null;
		}
		if (getPrefixLength(suffix) > 0) {
			return normalize(suffix);
		}
		if (prefix == null) {
			return null;
		}
		if (prefix.length() == 0) {
			return normalize(suffix);
		}
		if (isSeparator(prefix.charAt(prefix.length() - 1))) {
			return normalize(prefix + suffix);
		}
		return normalize(prefix + '/' + suffix);
	}

	/**
	 * Length of a root, drive, UNC or "~" prefix; 0 for a relative path, -1 for an invalid one.
	 */
	public static int getPrefixLength(String path) {
		if (path == null) {
			return -1;
		}
		int n = path.length();
		if (n == 0) {
			return 0;
		}
		char c0 = path.charAt(0);
		char c1;
		c1 = (1 < n) ? path.charAt(1) : 0;
		if (c0 == ':') {
			return -1;
		}
		if (n == 1) {
			// "~" alone counts as 2, as if a separator followed; likewise "~user" gives n + 1.
			if (c0 == '~') {
				return 2;
			}
			return isSeparator(c0) ? 1 : 0;
		}
		if (c0 == '~') {
			// "~" or "~user" prefix
			int nextSlash = path.indexOf('/', 1);
			int nextBackslash = path.indexOf('\\', 1);
			if (nextSlash == -1 && nextBackslash == -1) {
				return n + 1;
			}
			if (nextSlash == -1) {
				nextSlash = nextBackslash;
			}
			if (nextBackslash == -1) {
				nextBackslash = nextSlash;
			}
			return Math.min(nextSlash, nextBackslash) + 1;
		}
		// "C:" gives 2 and "C:\x" gives 3.
		if (c1 == ':') {
			c0 = Character.toUpperCase(c0);
			if ((c0 >= 'A') && (c0 <= 'Z')) {
				if ((n == 2) || !isSeparator(path.charAt(2))) {
					return 2;
				}
				return 3;
			}
			if (c0 == '/') {
				return 1;
			}
			return -1;
		}
		// "//server/share" gives 9; "//" alone or "///" is invalid.
		if (isSeparator(c0) && isSeparator(c1)) {
			int nextSlash = path.indexOf('/', 2);
			int nextBackslash = path.indexOf('\\', 2);
			if (((nextSlash == -1) && (nextBackslash == -1)) || (nextSlash == 2)
					|| (nextBackslash == 2)) {
				return -1;
			}
			if (nextSlash == -1) {
				nextSlash = nextBackslash;
			}
			if (nextBackslash == -1) {
				nextBackslash = nextSlash;
			}
			return Math.min(nextSlash, nextBackslash) + 1;
		}
		return isSeparator(c0) ? 1 : 0;
	}



	public static boolean isSeparator(char ch) {
		return ch == '/' || ch == '\\';
	}
}
