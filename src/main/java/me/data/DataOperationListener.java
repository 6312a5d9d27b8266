package me.data;

/**
 * Called by InvokeOpeChange at the start and end of an operation.
 */
public interface DataOperationListener {
	/*
	 * data->当前操作的data
	 * op->operation id
	 * bBegin->开始true或结束false
	 */
	void OperationChanged(Data data,int op,boolean bBegin);
}
