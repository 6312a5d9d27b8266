/*
 * Parses an XML property list into nested HashMap and ArrayList objects with a SAX handler that
 * keeps a stack of open containers. Each dict or array start pushes a new container, stored in the
 * container on top under the last key read or appended to it; key and string elements supply keys
 * and string leaf values; each dict or array end pops the stack into mRoot, so once the outermost
 * one closes mRoot holds the whole tree. Only string leaves are stored.
 */
package util.misc;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlistReader extends DefaultHandler {

	/**
	 * Returns the outermost dict or array, or null when there is none or parsing throws, as it
	 * does when a dict or array comes with no plist start before it and nothing open.
	 */
	public static final Object parse(InputStream inputStream) {
		try {
			PlistHandler handler = new PlistHandler();
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			// the handler compares localName, which only a namespace-aware parser fills in
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(inputStream, handler);
			return handler.mRoot;
		} catch (Exception e) {
		}
		return null;
	}

	// plist的SAX解析处理器
	static class PlistHandler extends DefaultHandler {

		private static final String TAG_PLIST = "plist";
		private static final String TAG_ARRAY = "array";
		private static final String TAG_DICT = "dict";
		private static final String TAG_KEY = "key";
		private static final String TAG_STRING = "string";

		/**
		 * mList is the stack of open containers with the innermost at index 0; m_bRoot records
		 * that a plist start was seen, so the next container becomes the bottom of the stack.
		 */
		private LinkedList<Object> mList = new LinkedList<Object>();
		private boolean m_bRoot = false;
		private boolean m_bBeginKey = false;
		private StringBuffer mValue = new StringBuffer();
		private boolean m_bBeginValue = false;

		private Object mRoot;
		/**
		 * mKey keeps the text of the most recent key, so a following string, dict or array inside
		 * a dict is stored under it, and a repeated key replaces the earlier entry.
		 */
		private String mKey;

		public Object GetResult() {
			return mRoot;
		}

		// 不加载外部实体和DTD
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		// 遇到一个开始节点时调用这个函数，attributes会获取开始节点的所有属性  
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// 遇到节点时清空数据  
			mValue = new StringBuffer();
			if (TAG_PLIST.equalsIgnoreCase(localName)) {
				m_bRoot = true;
			}
			if (TAG_DICT.equalsIgnoreCase(localName)) {
				if (m_bRoot) {
					// 添加   
					mList.addFirst(new HashMap());
					// With m_bRoot cleared, every later dict or array is attached to the current
					// stack top.
					m_bRoot= !m_bRoot;
				} else {
					Object parentObj = mList.get(0); 
					if (parentObj instanceof HashMap) {
						@SuppressWarnings("unchecked")
						HashMap parent = (HashMap) parentObj;
						Object obj = new HashMap();
						// 添加   
						mList.addFirst(obj);
						parent.put(mKey, obj);
					} else if (parentObj instanceof ArrayList) {
						@SuppressWarnings("unchecked")
						ArrayList parent = (ArrayList) parentObj;
						Object obj = new HashMap();
						// 添加   
						mList.addFirst(obj);
						parent.add(obj);
					}
				}
			}
			if (TAG_ARRAY.equalsIgnoreCase(localName)) {
				if (m_bRoot) {
					Object obj = new ArrayList();
					// 添加   
					mList.addFirst(obj);
					m_bRoot= !m_bRoot;
				}
				else {
					Object parentObj = mList.get(0);
					if (parentObj instanceof HashMap) {
						@SuppressWarnings("unchecked")
						HashMap parent = (HashMap) parentObj;
						Object obj = new ArrayList();
						// 添加   
						mList.addFirst(obj);
						parent.put(mKey, obj);
					} else if (parentObj instanceof ArrayList) {
						@SuppressWarnings("unchecked")
						ArrayList parent = (ArrayList) parentObj;
						Object obj = new ArrayList();
						// 添加   
						mList.addFirst(obj);
						parent.add(obj);
					}
				}
			}
			if (TAG_KEY.equalsIgnoreCase(localName)) {
				m_bBeginKey = true;
			}
			if (TAG_STRING.equalsIgnoreCase(localName)) {
				m_bBeginValue = true;
			}
		}

		// 将读取的字符数据拼接在一起  
		public void characters(char ch[], int start, int length) throws SAXException {
			if (length > 0)
				mValue.append(ch, start, length);
		}

		// 遇到结束标签的时候，调用这个方法  
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// The flag checks run before the end-tag checks below, so the text gathered since the
			// key or string start tag is taken before its flag is cleared.
			if (m_bBeginKey) {
				mKey = mValue.toString();
			}
			if (m_bBeginValue) {
				if (mList.get(0) instanceof HashMap) {
					@SuppressWarnings("unchecked")
					HashMap parent = (HashMap) mList.get(0);
					parent.put(mKey, mValue.toString());
				} else if (mList.get(0) instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList parent = (ArrayList) mList.get(0);
					parent.add(mValue.toString());
				}

			}
			if (TAG_PLIST.equalsIgnoreCase(localName)) {
			}
			if (TAG_KEY.equalsIgnoreCase(localName)) {
				m_bBeginKey = false;
			}
			if (TAG_STRING.equalsIgnoreCase(localName)) {
				m_bBeginValue = false;
			}
			if (TAG_ARRAY.equalsIgnoreCase(localName)) {
				// The last container closed, the outermost, is the one left in mRoot.
				mRoot = mList.removeFirst();
			}
			if (TAG_DICT.equalsIgnoreCase(localName)) {
				mRoot = mList.removeFirst();
			}
		}
	}

}
