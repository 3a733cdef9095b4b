/*
 * Bundles an account name, scope list, flags, tag and version code for sending through a Parcel,
 * with the actual writing done by the static CREATOR helper.
 */
package com.google.android.gms.common.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class ClientSettings$ParcelableClientSettings implements SafeParcelable {
	public static final ParcelableClientSettingsCreator CREATOR = new ParcelableClientSettingsCreator();
	
	private final List<String> scopes = new ArrayList<>();
	private final int versionCode;
	private final String accountName;
	private final int flags;
	private final String tag;
	
	/**
	 * The scopes argument must not be null, because addAll throws NullPointerException on a null
	 * list.
	 */
	ClientSettings$ParcelableClientSettings(int versionCode, String accountName, List<String> scopes, int flags, String tag) {
		this.versionCode = versionCode;
		this.accountName = accountName;
		this.scopes.addAll(scopes);
		this.flags = flags;
		this.tag = tag;
	}
	
	public final String getAccountName() {
		return this.accountName;
	}
	
	public final int getFlags() {
		return this.flags;
	}
	
	public final String getTag() {
		return this.tag;
	}
	
	public final List<String> getScopes() {
		// Returns a fresh copy each call, so callers cannot change the stored scopes.
		return new ArrayList<>(this.scopes);
	}
	
	@Override
	public final int describeContents() {
		// Zero signals that the parcelled contents hold no file descriptors.
		return 0;
	}
	
	public final int getVersionCode() {
		return this.versionCode;
	}
	
	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// The Parcel write flags are not passed on to the creator's writer.
		ParcelableClientSettingsCreator.writeToParcel(this, parcel);
	}
}
