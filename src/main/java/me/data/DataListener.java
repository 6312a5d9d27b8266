package me.data;

/**
 * Called once per InvokeCallback for each listener not marked for removal.
 */
public interface DataListener {
	/*
	 * Data->当前回调的data
	 * 
	 * errorcode-> -1 网络错误
	 * 1 成功
	 * 2 cancel 调用者取消
	 * 
	 * op->执行的具体命令
	 * 
	 * szExtra-> 错误信息,昆通知用户
	 * 
	 * res-> 输出的参数,输出的结构是类自己定义的
	 * 参考各种Data
	 */
	public void DataEvent(Data data,int errorcode,int op,String szExtra,Object[] res);
}
