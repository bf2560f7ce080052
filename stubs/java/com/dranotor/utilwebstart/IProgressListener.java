/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart;

/** Follows the work of the update tasks: the work that they will do, and the work done. */
public interface IProgressListener {

	void addPendingWork(long work);

	void workDone(long work);
}
