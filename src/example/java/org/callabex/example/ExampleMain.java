/*
 * Between init and destroy, transactions order1 and order2 each hold two calls reported as taking
 * 3 and 7, with a 5 ms pause between them.
 */
package org.callabex.example;

import org.callabex.PerfLogFactory;

/**
 * 示例程序: 启动日志库, 经探针运行两个事务, 再关闭日志库.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		PerfLogFactory.init();
		ExampleProbe probe = new ExampleProbe();
		for (int i = 1; i <= 2; i++) {
			probe.begin("order" + i);
			probe.call("loadCustomer", 3);
			Thread.sleep(5);
			probe.call("saveOrder", 7);
			probe.end("order" + i);
		}
		PerfLogFactory.destroy();
	}
}
