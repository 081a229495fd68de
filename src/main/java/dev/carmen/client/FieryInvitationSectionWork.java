/*
 * Declares one boolean query about whether section work has been uploaded.
 */
package dev.carmen.client;

public interface FieryInvitationSectionWork {
	boolean carmen$sectionWorkUploaded();
}
