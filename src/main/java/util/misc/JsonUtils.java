/*
 * Wraps fastjson values held as plain Object so that callers never cast or catch. Readers find a
 * value by key in a JSONObject or HashMap (get) or by index in a JSONArray or ArrayList
 * (objectAtIndex), then coerce it through a parse helper that falls back to a default. Writers
 * change only JSONObject or JSONArray containers and silently do nothing for other types, null
 * arguments or out-of-range indexes. Parse and Encode print any exception and return null.
 */
package util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.data.Data;

public class JsonUtils {
	
	/**
	 * Result codes of getType; callers compare against these rather than testing Java classes
	 * themselves.
	 */
	public static final int TYPE_UNKNOW = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_FLOAT = 2;
	public static final int TYPE_JSON = 3;
	public static final int TYPE_STRING = 4;
	
	public static Object Parse(String str) {
		try{
			if(str!=null)return JSON.parse(str);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * One decoder is shared by every call; CharsetDecoder keeps internal state, which is why
	 * Parse(byte[]) is synchronized.
	 */
	private static final CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder();
	public static synchronized Object Parse(byte[] array) {
		try{
			// Decodes the whole array as UTF-8 in a single pass, with no intermediate String.
			if(array!=null)return JSON.parse(array, 0, array.length, utf8);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static String Encode(Object json) {
		try{
			if(json!=null)return JSON.toJSONString(json);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object New(boolean bArray) {
		return bArray?new JSONArray():new JSONObject();
	}
	
	/**
	 * Returns 0 for null and for any type other than the four checked, so a number or String has
	 * length 0.
	 */
	public static int length(Object object) {
		if(object!=null){
			if(object instanceof JSONArray)return ((JSONArray) object).size();
			else if(object instanceof JSONObject)return ((JSONObject) object).size();
			else if(object instanceof ArrayList)return ((ArrayList<?>) object).size();
			else if(object instanceof HashMap) return ((HashMap<?, ?>) object).size();
		}
		return 0;
	}
	
	/**
	 * Index order follows the key set's iteration order. The keys are copied into a fresh array on
	 * every call, so looping over all indexes costs quadratic time.
	 */
	public static String GetKeyAtIndex(Object object, int index){
		if(object!=null){
			Set<?> keyset=null;
			if (object instanceof JSONObject) keyset = ((JSONObject) object).keySet();
			else if(object instanceof HashMap) keyset = ((HashMap<?, ?>) object).keySet();
			if(keyset!=null){
				String[] keys = keyset.toArray(new String[0]);
				if(keys!=null && index>=0&& index<keys.length) return keys[index];
			}
		}
		return null;
	}
	
	static int getType(Object obj) {
		if(obj!=null){
			// Boolean counts as TYPE_INTEGER, which matches parseInt turning true into 1 and false
			// into 0.
			if(obj instanceof JSONObject||obj instanceof JSONArray) return TYPE_JSON;
			else if(obj instanceof Byte||obj instanceof Short
				  ||obj instanceof Boolean||obj instanceof Integer
				  ||obj instanceof Long||obj instanceof BigInteger) return TYPE_INTEGER;
			else if(obj instanceof Float||obj instanceof Double||obj instanceof BigDecimal) return TYPE_FLOAT;
			else if(obj instanceof String) return TYPE_STRING;
		}
		return TYPE_UNKNOW;
	}

	static Object objectAtIndex(Object json, int index) {
		if(json!=null){
			if(json instanceof JSONArray){
				if(index>=0&&index<((JSONArray)json).size()) return ((JSONArray)json).get(index);
			}else if(json instanceof ArrayList){
				if(index>=0&&index<((ArrayList<?>)json).size()) return ((ArrayList<?>)json).get(index);
			}
		}
		return null;
	}
	
	static Object get(Object json, String key) {
		if(json!=null&&key!=null){
			if(json instanceof JSONObject){
				return ((JSONObject)json).get(key);
			}else if(json instanceof HashMap){
				return ((HashMap<?, ?>)json).get(key);
			}
		}
		return null;
	}
	
	/**
	 * Long and BigInteger are narrowed by a cast, and floating values are truncated toward zero,
	 * e.g. 2.9 gives 2 and -2.9 gives -2. A String goes to utils.String2Integer and never uses
	 * defaultValue. defaultValue is returned only for null and for unlisted types.
	 */
	static int parseInt(Object obj, int defaultValue) {
		return obj instanceof Byte?((Byte)obj).byteValue():
					 (obj instanceof Short?((Short)obj).shortValue():
					 (obj instanceof Boolean?(((Boolean)obj).booleanValue()?1:0):
					 (obj instanceof Integer?((Integer)obj).intValue():
					 (obj instanceof Long?(int)((Long)obj).longValue():
					 (obj instanceof BigInteger?(int)((BigInteger)obj).longValue():
					 (obj instanceof Float?(int)((Float)obj).floatValue():
					 (obj instanceof Double?(int)((Double)obj).doubleValue():
					 (obj instanceof BigDecimal?(int)((BigDecimal)obj).doubleValue():
					 (obj instanceof String?utils.String2Integer((String)obj):defaultValue)))))))));
	}
	
	/**
	 * Same rules as parseInt but at 64 bits, so Long and BigInteger values under 64 bits are kept
	 * whole.
	 */
	static long parseLong(Object obj, long defaultValue) {
		return obj instanceof Byte?((Byte)obj).byteValue():
					 (obj instanceof Short?((Short)obj).shortValue():
					 (obj instanceof Boolean?(((Boolean)obj).booleanValue()?1:0):
					 (obj instanceof Integer?((Integer)obj).intValue():
					 (obj instanceof Long?((Long)obj).longValue():
					 (obj instanceof BigInteger?((BigInteger)obj).longValue():
					 (obj instanceof Float?(long)((Float)obj).floatValue():
					 (obj instanceof Double?(long)((Double)obj).doubleValue():
					 (obj instanceof BigDecimal?(long)((BigDecimal)obj).doubleValue():
					 (obj instanceof String?utils.String2Long((String)obj):defaultValue)))))))));
	}
	
	/**
	 * Whole numbers are widened to double, and a String is handed to utils.String2Double.
	 */
	static double parseDouble(Object obj, double defaultValue) {
		return obj instanceof Byte?((Byte)obj).byteValue():
					 (obj instanceof Short?((Short)obj).shortValue():
					 (obj instanceof Boolean?(((Boolean)obj).booleanValue()?1:0):
					 (obj instanceof Integer?((Integer)obj).intValue():
					 (obj instanceof Long?((Long)obj).longValue():
					 (obj instanceof BigInteger?((BigInteger)obj).longValue():
					 (obj instanceof Float?((Float)obj).floatValue():
					 (obj instanceof Double?((Double)obj).doubleValue():
					 (obj instanceof BigDecimal?((BigDecimal)obj).doubleValue():
					 (obj instanceof String?utils.String2Double((String)obj):defaultValue)))))))));
	}
	
	static Object parseObject(Object obj) {
		return obj;
	}
	/**
	 * No conversion is done: a numeric value such as 5 yields defaultValue, not "5".
	 */
	static String parseString(Object obj, String defaultValue) {
		return obj instanceof String?(String)obj:defaultValue;
	}

	/**
	 * Out-of-range indexes and non-list containers give TYPE_UNKNOW, because objectAtIndex returns
	 * null for them.
	 */
	public static int getType(Object json, int index) {
		return getType(objectAtIndex(json, index));
	}

	public static int getType(Object json, String key) {
		return getType(get(json, key));
	}

	public static int getInteger(Object json, int index, int defaultValue) {
		return parseInt(objectAtIndex(json, index), defaultValue);
	}

	/**
	 * For example, {"code":"7"} gives 7 through String2Integer, {"code":true} gives 1, and a
	 * missing key gives defaultValue.
	 */
	public static int getInteger(Object json, String key, int defaultValue) {
		return parseInt(get(json, key), defaultValue);
	}
	
	public static long getLong(Object json, int index, long defaultValue) {
		return parseLong(objectAtIndex(json, index), defaultValue);
	}

	public static long getLong(Object json, String key, long defaultValue) {
		return parseLong(get(json, key), defaultValue);
	}

	public static double getDouble(Object json, int index, double defaultValue) {
		return parseDouble(objectAtIndex(json, index), defaultValue);
	}

	public static double getDouble(Object json, String key, double defaultValue) {
		return parseDouble(get(json, key), defaultValue);
	}

	public static String getString(Object json, int index, String defaultValue) {
		return parseString(objectAtIndex(json, index), defaultValue);
	}

	public static String getString(Object json, String key, String defaultValue) {
		return parseString(get(json, key), defaultValue);
	}

	public static Object getObject(Object json, int index) {
		return parseObject(objectAtIndex(json, index));
	}

	/**
	 * Returns the stored instance itself, so changes to the result show up in the parent
	 * container.
	 */
	public static Object getObject(Object json, String key) {
		return parseObject(get(json, key));
	}

	/**
	 * Only a JSONObject is changed; a HashMap that get can read is left as it is.
	 */
	public static void remove(Object json, String key) {
		if(json!=null&&key!=null){
			if(json instanceof JSONObject){
				((JSONObject)json).remove(key);
			}
		}
	}

	/**
	 * Indexes outside 0..size-1 are ignored rather than throwing.
	 */
	public static void remove(Object json, int index) {
		if(json!=null){
			if(json instanceof JSONArray){
				if(index>=0&&index<((JSONArray)json).size()) ((JSONArray)json).remove(index);
			}else if(json instanceof List){
				if(index>=0&&index<((List<?>)json).size()) ((List<?>)json).remove(index);
			}
		}
	}

	/**
	 * The element comes first and the container second. A null element is never added.
	 */
	public static void add(Object obj, Object array) {
		if(array!=null&&obj!=null){
			if(array instanceof JSONArray){
				((JSONArray) array).add(obj);
			}else if(array instanceof List){
				((List<Object>)array).add(obj);
			}
		}
	}

	/**
	 * Elements are read by index, so only a JSONArray or ArrayList source copies anything. A
	 * JSONObject or HashMap source has a length, but objectAtIndex returns null for it and add
	 * drops each null.
	 */
	public static void addAll(Object list, Object array) {
		if(array!=null&&list!=null){
			int count=length(list);
			for(int i = 0; i<count; i++){
				add(getObject(list, i), array);
			}
		}
	}

	/**
	 * For a size-3 array, index 3 appends, 0 to 2 insert before that slot, and 4 or -1 do nothing.
	 */
	public static void insert(Object json, Object obj, int index) {
		if(json!=null&&obj!=null&&json instanceof JSONArray){
			if(index==((JSONArray)json).size()){
				((JSONArray) json).add(obj);
			}else if(index>=0&&index<((JSONArray)json).size()){
				((JSONArray)json).add(index, obj);
			}
		}
	}
	
	/**
	 * This can only replace an existing slot; it never grows the array.
	 */
	public static void setInteger(Object json, int index, int value) {
		if(json!=null&&json instanceof JSONArray&&index>=0&&index<((JSONArray)json).size())((JSONArray)json).set(index, value);
	}
	
	public static void setInteger(Object json, String key, int value) {
		if(json!=null&&key!=null&&json instanceof JSONObject){
			((JSONObject)json).put(key, value);
		}
	}
	
	public static void setLong(Object json, int index, long value) {
		if(json!=null&&json instanceof JSONArray&&index>=0&&index<((JSONArray)json).size())((JSONArray)json).set(index, value);
	}
	
	public static void setLong(Object json, String key, long value) {
		if(json!=null&&key!=null&&json instanceof JSONObject){
			((JSONObject)json).put(key, value);
		}
	}
	
	public static void setDouble(Object json, int index, double value) {
		if(json!=null&&json instanceof JSONArray&&index>=0&&index<((JSONArray)json).size())((JSONArray)json).set(index, value);
	}
	
	public static void setDouble(Object json, String key, double value) {
		if(json!=null&&key!=null&&json instanceof JSONObject){
			((JSONObject)json).put(key, value);
		}
	}
	
	/**
	 * A null value is ignored here, while the keyed variant removes the key instead.
	 */
	public static void setString(Object json, int index, String value) {
		if(json!=null&&value!=null&&json instanceof JSONArray&&index>=0&&index<((JSONArray)json).size())((JSONArray)json).set(index, value);
	}
	
	/**
	 * Passing null deletes the key, so a later getString returns the caller's default.
	 */
	public static void setString(Object json, String key, String value) {
		if(json!=null&&key!=null&&json instanceof JSONObject){
			if(value==null){
				((JSONObject)json).remove(key);
			}else{
				((JSONObject)json).put(key, value);
			}
		}
	}
	
	public static void setObject(Object json, int index, Object value) {
		if(json!=null&&value!=null&&json instanceof JSONArray&&index>=0&&index<((JSONArray)json).size())((JSONArray)json).set(index, value);
	}
	
	/**
	 * Storing the object itself means later changes to value are visible through json.
	 */
	public static void setObject(Object json, String key, Object value) {
		if(json!=null&&key!=null&&json instanceof JSONObject){
			if(value==null){
				((JSONObject)json).remove(key);
			}else{
				((JSONObject)json).put(key, value);
			}
		}
	}
	
	/**
	 * Returns null on success (code Data.ERROR_SUCCESSFULL); otherwise the server's "error" string,
	 * or a fixed network message carrying error_code.
	 */
	public static String GetError(Object json, int error_code) {
		// A missing code counts as Data.ERROR_UNKNOW. error_code only feeds the fallback text and
		// is not part of the success check.
		return getInteger(json, "code", Data.ERROR_UNKNOW)!=Data.ERROR_SUCCESSFULL?getString(json, "error", "现在连接不上网络，请稍后再试 "+" (error code: "+error_code+")"):null;
	}
	
}
