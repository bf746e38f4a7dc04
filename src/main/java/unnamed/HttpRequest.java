/*
 * Collects the parts of a form submission and turns them into a request description. Callers first
 * add extra name/value pairs with addField and indexes into HtmlPage.items with addItemIndex, then
 * call buildRequest. It encodes the extra fields first and then each listed page item according to
 * its type, joining the pairs with "&". For "get" the query goes onto the URL; for any other
 * method it is returned separately as a body.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class HttpRequest {
	
	public String method;
	public String url;
	/**
	 * Integer positions into HtmlPage.items, stored in the order they were added; their pairs
	 * follow all extra fields.
	 */
	public Vector itemIndexes;
	public Vector fields;
	
	static {
		MultiME.classLoaded("c");
	}
	
	public HttpRequest(String method, String url) {
		itemIndexes = new Vector(1);
		fields = new Vector(1);
		this.method = method;
		this.url = url;
	}
	
	public void addItemIndex(int i) {
		itemIndexes.addElement(new Integer(i));		
	}
	
	public void addField(NameValue nameValue) {
		fields.addElement(nameValue);
	}
	
	public String[] buildRequest() {
		HtmlItem item;
		int index;
		SelectItem fieldItem;
		WrappedText textArea;
		CheckBox checkBox;
		InputField paramItem;
		StringPair stringPair;
		GradientButton button;
		// Slot 0 is always "1", slot 1 the target URL, and slot 2 the encoded body, which stays
		// null for "get".
		String[] request = new String[3];
		String content = "";
		String encoded;
		int i;
		
		// iterate through the set of additional fields
		for (i = 0; i < fields.size(); i++) {
			// add additional field
			NameValue nameValue = (NameValue) fields.elementAt(i);
			// Null or empty values are dropped, so such a field never appears in the output, not
			// even as "name=".
			if (nameValue.value != null && nameValue.value.length() > 0) {
				if (content.length() != 0)
					content += "&";
				content += encode(nameValue.name) + "=" + encode(nameValue.value);
			}
		}
		
		// iterate through the set of items
		for (i = 0; i < itemIndexes.size(); i++) {
			index = ((Integer) itemIndexes.elementAt(i)).intValue();
			item = (HtmlItem) HtmlPage.items.elementAt(index);
							
			if (item.type == 4) {
				paramItem = item.input;
				if (paramItem.value != null && paramItem.value.length() > 0) {
					if (content.length() != 0)
						content += "&";
					content += encode(paramItem.name) + "=" + encode(paramItem.value);
				}
			} else if (item.type == 6) {
				fieldItem = item.field;
				// selectedOption must index into options; the chosen pair's value is sent under
				// the select's own name.
				stringPair = (StringPair) fieldItem.options.elementAt(fieldItem.selectedOption);
				if (stringPair.value != null && stringPair.value.length() > 0) {
					if (content.length() != 0)
						content += "&";
					content += encode(fieldItem.name) + "=" + encode(stringPair.value);
				}						
			} else if (item.type == 3) {
				checkBox = item.checkbox;
				if (checkBox.checked) {
					if (content.length() != 0)
						content += "&";
					// A checked box always sends the literal "on"; an unchecked box sends nothing.
					content += encode(checkBox.name) + "=on";
				}
			} else if (item.type == 8) {
				textArea = item.textArea;
				if (textArea.text != null && textArea.text.length() > 0) {
					if (content.length() != 0)
						content += "&";
					content += encode(textArea.name) + "=" + encode(textArea.text);
				}
				
			} else if (item.type == 2) {
				button = item.button;
				// A button contributes only when both its name and its label are non-empty, and it
				// sends its label as the value.
				if (button.name != null && button.name.length() > 0) {
					if (button.label != null && button.label.length() > 0) {
						if (content.length() != 0)
							content += "&";
						content += encode(button.name) + "=" + encode(button.label);
					}
				}
			}
		}

		// replace space with an URL safe character
		encoded = Utils.replace(content, " ", "%20");
		request[0] = "1";
		// The comparison is case-sensitive, so "GET" takes the body branch.
		if (method.equals("get")) {
			// Example: url "/a?x=1" with "b=2" gives "/a?x=1&b=2", and "/a" gives "/a?b=2"; with
			// no content the URL just ends in "?" or "&".
			request[1] = url + (url.indexOf('?') == -1 ? "?" : "&") + encoded;	
		} else {
			request[1] = url;
			request[2] = encoded;
		}
		
		return request;
	}
	
	// encodes a name or value of the form: letters, digits and -_.* stay, spaces are
	// left to buildRequest, every other character becomes %XX of its UTF-8 bytes
	private static String encode(String s) {
		String out = "";
		byte[] b;
		try {
			// String.valueOf turns a null into the text "null", which is then encoded like any
			// other value.
			b = String.valueOf(s).getBytes("UTF-8");
		} catch (Exception ex) {
			b = String.valueOf(s).getBytes();
		}
		for (int i = 0; i < b.length; i++) {
			// Java bytes are signed, so masking maps them to 0..255 before the range tests and the
			// hex output.
			int ch = b[i] & 0xff;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.* ".indexOf(ch) != -1) {
				out += (char) ch;
			} else {
				// OR-ing with 0x100 always yields three hex digits, and dropping the first keeps a
				// zero-padded pair, e.g. 0x0A gives "10a", then "0a", then "%0A".
				out += "%" + Integer.toHexString(0x100 | ch).substring(1).toUpperCase();
			}
		}
		return out;
	}
	
	/**
	 * Repeats the static initializer's registration call so it can be run again on demand.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("c");
	}
	
	public static void staticSuperCleaningRoutine() {}
}
