/*
 * Callbacks for row clicks, long clicks and keyed Ask queries.
 */
package me.weiwei.adapter;

public interface AdatperListener {
	//点击事件
	void	onItemClick(String key, int nRow, Object data);
	void	onItemLongClick(String key, int nRow, Object data);
	
	//询问
	Object Ask(String key, Object param);
}
