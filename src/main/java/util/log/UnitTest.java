/*
 * Android test case running utility code on fixed input: a sample JSON reply encoded to UTF-8, and
 * a time three days back formatted as a message time.
 */
package util.log;

import android.test.AndroidTestCase;

import java.io.UnsupportedEncodingException;

import util.misc.utils;

public class UnitTest extends AndroidTestCase  {
		public void testTime() {
			
		}
		
		public void testURL() {
			String dd = "{\"code\":1,\"error\":\"\",\"result\":null,\"messageNo\":{\"notification\":0,\"message\":1,\"commodity\":0,\"bid\":0,\"comment\":1,\"attention\":0,\"activity\":0,\"invite\":0,\"feed\":5}}";
			try {
				byte[] content = dd.getBytes("UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		
		public void testMessageTime() {
			// 72*60*60*1000 is 259,200,000 ms, three days, and fits in int; it is divided by 1000
			// below because tiem2MessageStr is given seconds.
			Long now = System.currentTimeMillis()-72*60*60*1000;
			String temp = utils.tiem2MessageStr(now/1000);
		}
		
		
		
		

}
