/*
 * Pairs a Uri with a ProfileValue as an immutable value object that can be compared, hashed and
 * sent through a Parcel. Equality and the hash both use both fields, so two entities match only
 * when the Uri and the ProfileValue are both equal.
 */
package com.garrobex.common.lbsinvocation;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

public class Entity implements Parcelable
{
	public final Uri uri;
	public final ProfileValue profileValue;
	
	public Entity(final Uri uri, final ProfileValue profileValue)
	{
		// equals and hashCode call methods on both fields directly, so they rely on these checks.
		Preconditions.checkNotNull(uri);
		Preconditions.checkNotNull(profileValue);
		
		this.uri = uri;
		this.profileValue = profileValue;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		
		// Comparing exact classes means an instance of a subclass is never equal to a plain
		// Entity.
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}
		
		Entity other = (Entity) o;
		
		if(!profileValue.equals(other.profileValue))
		{
			return false;
		}
		
		if(!uri.equals(other.uri))
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int result = uri.hashCode();
		// Combines the two hashes with the usual multiplier 31, so equal entities always hash
		// alike.
		result = 31 * result + profileValue.hashCode();
		return result;
	}
	
	// ===========================================================================
	// Parcelable specific code

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The Uri is written as its string form
		out.writeString(uri.toString());
		// The value is read back with ProfileValue's class loader so the concrete class can be
		// found.
		out.writeParcelable(profileValue, 0);
	}

	public static final Creator<Entity> CREATOR =
	    new Creator<Entity>()
	    {
	        public Entity createFromParcel(Parcel in)
	        {
	            return new Entity(in);
	        }

	        public Entity[] newArray(int size)
	        {
	            return new Entity[size];
	        }
	    };
	
	/**
	 * Reads in the same order writeToParcel writes, rebuilding the Uri with Uri.parse. This path
	 * does not run the constructor's null checks.
	 */
	private Entity(final Parcel in)
	{
		this.uri = Uri.parse(in.readString()); 
		this.profileValue = in.readParcelable(ProfileValue.class.getClassLoader()); 
	}
}
