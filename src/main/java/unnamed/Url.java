/*
 * Parses a URL string, optionally against a base Url, into scheme, authority, user info, host,
 * port, path, query and fragment, and formats those parts back into a string. The private
 * constructor picks the scheme and inherits base parts, then parseInto splits the rest, encodes
 * query keys and values, merges relative paths and collapses dot segments. Static helpers cover
 * percent encoding and decoding, query building, host/path splitting, download-file naming and
 * resolution. Specs starting with a SCHEMES prefix pass through resolveAgainst and resolveFrom
 * untouched.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Url {
	public String scheme;
	public String host;
	private int port = -1;
	private String pathAndQuery;
	private String query;
	public String authority;
	public String path;
	private String userInfo;
	private String fragment;
	/**
	 * When true, parseInto percent-encodes the final path with the same allowed set as
	 * urlEncodePath.
	 */
	private boolean escaped = false;
	/**
	 * Prefixes that mark a spec as already complete, so resolveAgainst and resolveFrom return it
	 * as is; this list is wider than the five schemes the constructor recognises.
	 */
	private static String[] SCHEMES = new String[]{"http://", "https://", "ext:", "tel:", "rtsp:", "javascript:", "mailto:", "wtai:", "sms:", "smsto:", "FLASHGET:", "thunder:"};

	public Url(String spec) {
		this(null, spec);
	}

	public Url(String spec, boolean escaped) {
		this(null, spec, escaped);
	}

	private Url(Url base, String spec) {
		this(base, spec, false);
	}

	/**
	 * Takes scheme and inherited parts from base, cuts off the fragment, and leaves the rest
	 * between start and end to parseInto, which writes into this same object.
	 */
	private Url(Url base, String spec, boolean escaped) {
		int start = 0;
		int end = spec.length();
		this.escaped = escaped;
		boolean fragmentOnly = false;

		String newScheme = null;
		// Characters at or below 32 (space and controls) are trimmed from both ends before any
		// parsing.
		while(end > 0 && spec.charAt(end - 1) <= 32) {
			--end;
		}

		while(start < end && spec.charAt(start) <= 32) {
			++start;
		}

		if (spec.regionMatches(true, start, "url:", 0, 4)) {
			start += 4;
		}

		// A spec that starts with '#' is only a fragment, so no scheme is searched for.
		if (start < spec.length() && spec.charAt(start) == '#') {
			fragmentOnly = true;
		}

		int scan = start;

		int ch;
		// Scans for ':' before any '/'. Only http, https, wtai, sms and smsto are taken
		// as schemes. Any other prefix stays part of the spec and is resolved as a relative path.
		while(!fragmentOnly && scan < end && (ch = spec.charAt(scan)) != '/') {
			if (ch != ':') {
				++scan;
			} else {
				String candidate = spec.substring(start, scan).toLowerCase();
				boolean known = "http".equals(candidate) || "wtai".equals(candidate) || "https".equals(candidate) || "sms".equals(candidate) || "smsto".equals(candidate);
				if (known) {
					newScheme = candidate;
					start = scan + 1;
				}
				break;
			}
		}

		this.scheme = newScheme;
		boolean inherited = false;
		if (base != null && (newScheme == null || newScheme.equals(base.scheme))) {
			if (base.path != null && base.path.startsWith("/")) {
				newScheme = null;
			}

			if (newScheme == null) {
				this.scheme = base.scheme;
				this.authority = base.authority;
				this.userInfo = base.userInfo;
				this.host = base.host;
				this.port = base.port;
				this.pathAndQuery = base.pathAndQuery;
				this.path = base.path;
				inherited = true;
			}
		}

		int hashIndex;
		// The fragment is taken from the first '#' after the scheme and kept without the '#'; end
		// moves back so later steps never see it.
		if ((hashIndex = spec.indexOf('#', start)) >= 0) {
			this.fragment = spec.substring(hashIndex + 1, end);
			end = hashIndex;
		}

		if (inherited && start == end) {
			this.query = base.query;
			if (this.fragment == null) {
				this.fragment = base.fragment;
			}
		}

		this.parseInto(this, spec, start, end);
	}

	private static String encodeSpecial(String text) {
		try {
			return encodeWith(text, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
		} catch (Exception ex) {
			return text;
		}
	}

	/**
	 * Starts from target's current fields, so inherited values survive unless the spec overrides
	 * them. Query, authority and path are parsed in that order, each step narrowing spec or
	 * start/end for the next.
	 */
	private void parseInto(Url target, String spec, int start, int end) {
		String authority = target.authority;
		String userInfo = target.userInfo;
		String host = target.host;
		int port = target.port;
		String path = target.path;
		String query = target.query;
		String fragment = target.fragment;
		boolean normalize = false;
		int index = -1;
		boolean queryAtStart = false;
		if (start < end) {
			// The '?' is searched in the whole spec, and is ignored if it lies at or past end,
			// that is inside the fragment.
			index = spec.indexOf('?');
			if (index == start) {
				queryAtStart = true;
			}

			if (index != -1 && index < end) {
				query = spec.substring(index + 1, end);
				String encodedQuery = query;
				// Each key and value is encoded separately; pairs without '=' are kept raw. Since
				// '%' and '=' are in the allowed set, existing escapes stay, e.g. "a=b c&d=%20"
				// becomes "a=b+c&d=%20".
				if (!FontUtil.isEmpty(query)) {
					StringBuffer buffer = new StringBuffer();
					String[] pairs = FontUtil.split(query, "&");

					for(int i = 0; i < pairs.length; ++i) {
						int equalsIndex;
						if ((equalsIndex = pairs[i].indexOf('=')) != -1) {
							String key = pairs[i].substring(0, equalsIndex);
							String value = pairs[i].substring(equalsIndex + 1);
							buffer.append(encodeSpecial(key)).append('=').append(encodeSpecial(value));
						} else {
							buffer.append(pairs[i]);
						}

						if (i != pairs.length - 1) {
							buffer.append('&');
						}
					}

					encodedQuery = buffer.toString();
				}

				query = encodedQuery;
				if (end > index) {
					end = index;
				}

				// Truncating spec at '?' keeps later searches for '/' from matching inside the
				// query.
				spec = spec.substring(0, index);
			}
		}

		if (start <= end - 2 && spec.charAt(start) == '/' && spec.charAt(start + 1) == '/') {
			start += 2;
			// The authority ends at the first '/', or else at the first '?', or else at end, and
			// never past end, where a fragment starts.
			if (((index = spec.indexOf('/', start)) < 0 && (index = spec.indexOf('?', start)) < 0) || index > end) {
				index = end;
			}

			authority = spec.substring(start, index);
			host = authority;
			int separator;
			if ((separator = authority.indexOf('@')) != -1) {
				userInfo = authority.substring(0, separator);
				host = authority.substring(separator + 1);
			} else {
				userInfo = null;
			}

			if (host != null) {
				// A trailing ':' with nothing after it leaves port at -1 and still strips the
				// colon, so "a.com:" gives host "a.com". The host keeps its ':' suffix only when
				// the parsed port is 0.
				separator = host.indexOf(':');
				port = -1;
				if (separator >= 0) {
					if (host.length() > separator + 1) {
						port = FontUtil.parsePort(host.substring(separator + 1));
					}

					if (port != 0) {
						host = host.substring(0, separator);
					}
				}
			} else {
				host = "";
			}

			if (port < -1) {
				throw new IllegalArgumentException();
			}

			start = index;
			// A new non-empty authority discards any inherited path; an empty "//" keeps it.
			if (authority != null && authority.length() > 0) {
				path = "";
			}
		}

		if (host == null) {
			host = "";
		}

		// An absolute path replaces the old one. A relative one is appended after the old path's
		// last '/', e.g. old "/a/b/c" plus "../d" gives "/a/b/../d" before normalising.
		if (start < end) {
			if (spec.charAt(start) == '/') {
				path = spec.substring(start, end);
			} else if (path != null && path.length() > 0) {
				normalize = true;
				index = path.lastIndexOf('/');
				String separatorText = "";
				// With an authority but an old path lacking '/', a '/' is inserted so host and
				// path stay apart.
				if (index == -1 && authority != null) {
					separatorText = "/";
				}

				path = path.substring(0, index + 1) + separatorText + spec.substring(start, end);
			} else {
				String prefix = "";
				if (authority != null) {
					prefix = "/";
				}

				path = prefix + spec.substring(start, end);
			}
		} else if (queryAtStart && path != null) {
			index = path.lastIndexOf('/');
			if (index < 0) {
				index = 0;
			}

			path = path.substring(0, index) + "/";
		}

		if (path == null) {
			path = "";
		}

		// Dot segments are collapsed only for paths merged with a relative spec.
		if (normalize) {
			// Each "/./" loses its "/.", e.g. "/a/./b" becomes "/a/b".
			while((index = path.indexOf("/./")) >= 0) {
				path = new StringBuffer(path.substring(0, index)).append(path.substring(index + 2)).toString();
			}

			index = 0;

			// Each "/../" removes the segment before it: "/a/b/../d" becomes "/a/d". A "/../" with
			// no earlier '/' is skipped by three characters, and one at position 0 is left for the
			// step below.
			while((index = path.indexOf("/../", index)) > 0) {
				int parentIndex = path.lastIndexOf('/', index - 1);
				if (parentIndex >= 0) {
					path = new StringBuffer().append(path.substring(0, parentIndex)).append(path.substring(index + 3)).toString();
					index = 0;
				} else {
					index += 3;
				}
			}

			// A trailing "/.." drops one more segment, e.g. "/a/b/.." becomes "/a/".
			while(path.endsWith("/..") && (index = path.lastIndexOf('/', path.indexOf("/..") - 1)) >= 0) {
				path = path.substring(0, index + 1);
			}

			if (path.startsWith("./") && path.length() > 2) {
				path = path.substring(2);
			}

			if (path.endsWith("/.")) {
				path = path.substring(0, path.length() - 1);
			}
		}

		// Applies to every path, not only merged ones: "/../x" becomes "/x".
		if (path.startsWith("/../")) {
			path = path.substring(3, path.length());
		}

		if (this.escaped && path != null) {
			path = encodeSpecial(path);
		}

		target.host = host;
		target.port = port;
		// pathAndQuery is rebuilt from the final path and query, so it matches them after every
		// parse.
		target.pathAndQuery = query == null ? path : new StringBuffer().append(path).append("?").append(query).toString();
		target.userInfo = userInfo;
		target.path = path;
		target.fragment = fragment;
		target.query = query;
		target.authority = authority;
	}

	public final String format() {
		return formatUrl(this);
	}

	private static String formatUrl(Url url) {
		int capacity = (url.scheme == null ? 0 : url.scheme.length()) + 1;
		if (url.authority != null && url.authority.length() > 0) {
			capacity += 2 + url.authority.length();
		}

		if (url.path != null) {
			capacity += url.path.length();
		}

		if (url.query != null) {
			++capacity;
			capacity += url.query.length();
		}

		if (url.fragment != null) {
			++capacity;
			capacity += url.fragment.length();
		}

		StringBuffer buffer = new StringBuffer(capacity);
		if (url.scheme != null) {
			buffer.append(url.scheme);
			buffer.append(":");
		}

		if (url.authority != null && url.authority.length() > 0) {
			buffer.append("//");
			buffer.append(url.authority);
		}

		if (url.path != null) {
			buffer.append(url.path.length() == 0 ? "/" : url.path);
		}

		if (url.query != null) {
			buffer.append('?');
			buffer.append(url.query);
		}

		if (url.fragment != null) {
			buffer.append("#");
			buffer.append(url.fragment);
		}

		return buffer.toString();
	}

	/**
	 * A run of consecutive %XX escapes is gathered into one byte array and decoded together with
	 * the given encoding, or the platform default when encoding is null, so multi-byte characters
	 * decode whole; "%41%42" gives "AB" and "+" gives a space. A '%' without two following
	 * characters, or with non-hex digits, raises IllegalArgumentException. The same instance is
	 * returned when nothing changed.
	 */
	public static final String urlDecode(String text, String encoding) throws UnsupportedEncodingException {
		boolean changed = false;
		StringBuffer buffer = new StringBuffer();
		int length = text.length();
		int pos = 0;

		while(pos < length) {
			switch(text.charAt(pos)) {
			case '%':
				try {
					byte[] bytes = new byte[(length - pos) / 3];

					int count;
					for(count = 0; pos + 2 < length && text.charAt(pos) == '%'; ++count) {
						bytes[count] = (byte)Integer.parseInt(text.substring(pos + 1, pos + 3), 16);
						pos += 3;
					}

					if (pos < length && text.charAt(pos) == '%') {
						throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
					}

					String decoded;
					if (encoding != null) {
						decoded = new String(bytes, 0, count, encoding);
					} else {
						decoded = new String(bytes, 0, count);
					}

					buffer.append(decoded);
					changed = true;
					continue;
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException(new StringBuffer().append("URLDecoder: Illegal hex characters in escape (%) pattern - ").append(ex.getMessage()).toString());
				}
			case '+':
				buffer.append(' ');
				++pos;
				changed = true;
				break;
			default:
				buffer.append(text.charAt(pos));
				++pos;
				break;
			}
		}

		return changed ? buffer.toString() : text;
	}

	public static final String urlEncode(String text) {
		return encodeWith(text, null);
	}

	public static final String urlEncodePath(String text) {
		return encodeWith(text, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
	}

	/**
	 * Returns "" for empty input and null if anything throws. Space becomes '+', newline "%0A",
	 * letters, digits and . - _ * stay, characters in allowed stay, and any other byte becomes '%'
	 * plus two lowercase hex digits. Signed bytes give long hex strings, so only the last two
	 * digits are kept. With no allowed set, "a b/c" gives "a+b%2fc".
	 */
	private static String encodeWith(String text, String allowed) {
		String result = null;
		if(FontUtil.isEmpty(text)){
			return "";
		}
		try {
			StringBuffer buffer = new StringBuffer();
			byte[] bytes = FontUtil.toBytes(text);
			for (int i = 0; i < bytes.length; i++) {
				int value = bytes[i];
				if (value == ' ') {
					buffer.append("+");
				} else {
					if (value == '\n')
						buffer.append("%0A");
					else if (((value >= '0') && (value <= '9')) || ((value >= 'A') && (value <= 'Z')) || ((value >= 'a') && (value <= 'z')) || (value == '.') || (value == '-') || (value == '_') || (value == '*'))
						buffer.append((char)value);
					else if ((allowed != null) && (allowed.indexOf(value) != -1))
						buffer.append((char)value);
					else {
						buffer.append('%');
						String hex = Integer.toHexString(value);
						if (hex.length() < 2)
							buffer.append('0');
						else if (hex.length() > 2)
							hex = hex.substring(hex.length() - 2);
						buffer.append(hex);
					}
				}
			}
			result = buffer.toString();
		} catch (Throwable ex) {
		}
		return result;
	}

	public static final boolean isWapHost(String url) {
		String[] parts = splitHostPath(url.toLowerCase());
		String hostPart = parts[0];
		boolean wap = true;
		boolean mobileHost = hostPart.startsWith("wap.") || hostPart.startsWith("m.") || hostPart.startsWith("3g.");
		if (!mobileHost && (parts[1] == null || !parts[1].endsWith(".wml") && !parts[1].endsWith(".xhtml"))) {
			wap = false;
		}

		return wap;
	}

	public static final boolean isCommandUrl(String url) {
		return url.indexOf("ext:") != -1 || url.indexOf("command/") != -1;
	}

	public static String[] makeDownloadEntry(String url, String label) {
		return makeDownloadEntryNamed(url, label, "", "", "", "");
	}

	/**
	 * Returns {url, label, alt, file name, "down:lnk", downlk}. The name comes from the name
	 * argument, then from the name looked up for nameKey, then from the URL. If splitKeep yields
	 * only one piece, the default name is used as the last segment.
	 */
	public static String[] makeDownloadEntryNamed(String url, String label, String alt, String name, String nameKey, String downlk) {
		if (FontUtil.isNotEmpty(name)) {
			return new String[]{url, label, alt, name, "down:lnk", downlk};
		} else if (FontUtil.isNotEmpty(nameKey) && FontUtil.isNotEmpty(name = DeviceState.lookupName(nameKey))) {
			return new String[]{url, label, alt, name, "down:lnk", downlk};
		} else {
			String[] segments = FontUtil.splitKeep(url, "/", false);
			String defaultName = DefaultNames.getDefault();
			String lastSegment;
			if (segments.length == 1) {
				lastSegment = defaultName;
			} else {
				lastSegment = segments[segments.length - 1];
			}

			String marker = "filename=";

			String fileName;
			try {
				int markerIndex;
				String candidate;
				int cutIndex;
				// A "filename=" parameter takes priority over the last path segment. Its value
				// ends at the next '/' or '&' and is decoded as UTF-8.
				if ((markerIndex = url.indexOf(marker)) != -1) {
					candidate = url.substring(markerIndex + marker.length(), url.length());
					if ((cutIndex = candidate.indexOf('/')) != -1) {
						candidate = candidate.substring(0, cutIndex);
					}
					if ((cutIndex = candidate.indexOf('&')) != -1) {
						candidate = candidate.substring(0, cutIndex);
					}

					fileName = urlDecode(candidate, "UTF-8");
				} else {
					// The last segment is cut at a '?' that is not its first character and decoded
					// with the platform default; any failure falls back to the default name, e.g.
					// "a%20b.txt?x=1" gives "a b.txt".
					if ((cutIndex = lastSegment.indexOf("?")) > 0) {
						candidate = lastSegment.substring(0, cutIndex);
					} else {
						candidate = lastSegment;
					}

					try {
						fileName = urlDecode(candidate, null);
					} catch (Exception ex) {
						fileName = defaultName;
					}
				}
			} catch (Exception ex) {
				fileName = defaultName;
			}

			return new String[]{url, label, alt, fileName, "down:lnk", downlk};
		}
	}

	/**
	 * Encodes each key and value with no extra allowed characters and joins them with '&', e.g.
	 * keys {"q","n"} and values {"a b","1"} give "q=a+b&n=1". values needs at least as many
	 * entries as keys.
	 */
	public static final String buildQuery(String[] keys, String[] values) {
		if (keys != null && keys.length != 0) {
			StringBuffer buffer = new StringBuffer();
			int count = keys.length;

			for(int i = 0; i < count; ++i) {
				buffer.append(encodeWith(keys[i], null));
				buffer.append("=");
				buffer.append(encodeWith(values[i], null));
				buffer.append("&");
			}

			buffer.deleteCharAt(buffer.length() - 1);
			return buffer.toString();
		} else {
			return "";
		}
	}

	public static final String[] splitHostPath(String url) {
		int index;
		if ((index = url.indexOf("://")) != -1 && index < 6) {
			url = url.substring(index + 3);
		}

		String hostPart;
		String pathPart;
		if ((index = url.indexOf("/")) > 0) {
			hostPart = url.substring(0, index);
			url = url.substring(index);
			pathPart = url;
			if (url == null || url.length() == 0) {
				pathPart = "/";
			}
		} else if ((index = url.indexOf("?")) > 0) {
			hostPart = url.substring(0, index);
			pathPart = url.substring(index);
		} else {
			hostPart = url;
			pathPart = "/";
		}

		String[] parts = new String[]{hostPart, pathPart};
		if (parts[0] != null && parts[0].endsWith(":")) {
			parts[0] = parts[0].substring(0, parts[0].length() - 1);
		}

		return parts;
	}

	public static boolean isNotImage(String type) {
		return !"img".equals(type);
	}

	public static final String resolveStripped(Url base, String prefix, String spec) {
		String resolved = resolveAgainst(base, spec);
		return stripPrefix(prefix, resolved);
	}

	public static final String stripPrefix(String prefix, String text) {
		if (prefix != null && text.startsWith(prefix)) {
			text = text.substring(prefix.length());
		}

		return text;
	}

	/**
	 * Decodes the bytes to a string for the prefix test and re-encodes only when the prefix
	 * matched; otherwise the same array is returned.
	 */
	public static final byte[] stripPrefixBytes(String prefix, byte[] data) {
		String text;
		if ((text = FontUtil.bytesToString(data)).startsWith(prefix)) {
			text = text.substring(prefix.length());
			data = FontUtil.toBytes(text);
		}

		return data;
	}

	public static final String resolve(String base, String spec) {
		Url baseUrl = new Url(base);
		return resolveAgainst(baseUrl, spec);
	}

	/**
	 * The spec is trimmed before the prefix test but returned untrimmed when it matches.
	 */
	public static final String resolveAgainst(Url base, String spec) {
		return startsWithAny(spec, SCHEMES) ? spec : formatUrl(new Url(base, spec));
	}

	public static final String resolveFrom(String base, String spec) {
		// An empty spec yields the base itself; a relative spec is joined by plain path joining,
		// not by Url parsing.
		return FontUtil.isEmpty(spec) ? base : (startsWithAny(spec, SCHEMES) ? spec : FontUtil.joinPath(base, spec));
	}

	private static boolean startsWithAny(String text, String[] prefixes) {
		text = text.trim();

		for(int i = 0; i < prefixes.length; ++i) {
			if (FontUtil.startsWith(text, prefixes[i])) {
				return true;
			}
		}

		return false;
	}
}
