/*
 * Common contract for an experiment that is started by calling run.
 */
package gov.rallaren.kdd.data;

public interface Tester {

	public void run() throws Exception;
	
}
