/*
 * Stand-in for the purchase/activation (PAS) client, a billing service that no registry serves.
 * It answers unpaid: an activation request is only recorded, and nothing in the program or here
 * ever activates the copy. Only a test's own call to setActivationStatus may change the status.
 */
package com.bpi.pa.client;

import javax.microedition.midlet.MIDlet;

public class PASClient {
	/** Number of activation requests sent. */
	public int requests = 0;

	/** The service's record of this copy: 0 not activated, 1 activated. */
	private static int status = 0;

	public void initPASClient(MIDlet midlet) {
	}

	public void endPASClient() {
	}

	public void activationRequest() {
		requests++;
	}

	public int getActivationStatus() {
		return status;
	}

	/** For tests only. */
	public static void setActivationStatus(int activationStatus) {
		status = activationStatus;
	}
}
