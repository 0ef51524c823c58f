/*
 * Delivers the regular and campaign collections from one load, or a bare success flag with both
 * lists left null.
 */
package com.elletor.android.api.event;

import com.elletor.android.discover.model.Collection;

import java.util.ArrayList;

public class CollectionsEvent {

	/**
	 * Defaults to true so the two-list constructor counts as a success without setting it.
	 * setSuccess lets a holder change the outcome after construction.
	 */
	boolean success = true;
	private ArrayList<Collection> collections;
	private ArrayList<Collection> campaignCollections;

	public CollectionsEvent(ArrayList<Collection> collections, ArrayList<Collection> campaignCollections) {
		this.collections = collections;
		this.campaignCollections = campaignCollections;
	}

	public CollectionsEvent(boolean success) {
		this.success = success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

    public boolean isSuccess() {
        return success;
    }

	public ArrayList<Collection> getCollections() {
		return collections;
	}

	public ArrayList<Collection> getCampaignCollections() {
		return campaignCollections;
	}
}
