package com.garrobex.pimbase.idle;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;

import app.log.Logger;

/**
 * Represents a doze job.
 */
public final class DozeJobInfo implements Parcelable {
    /**
     * Every field below is written by writeToParcel and read back by the Parcel constructor.
     */
    private final int jobId;
    private final String tag;
    private final long startTime;
    private final long deadline;
    private final boolean persisted;
    private long lastRunTime;

    private final Bundle extras;
    private final PersistableBundle persistableExtras;

    private final ComponentName component;

      /**
       * Convert this object into its string representation for debugging purposes.
       */
      public String toString() {
          // Extras and persistable extras pass through Logger.redactEmailAddress before they reach
          // the debug string.
          return "(job:"+jobId+"/"+tag+"/"+startTime+"/"+deadline+"/"+lastRunTime+"/"+ Logger.redactEmailAddress("DozeJobInfo",extras.toString())+"/"+ Logger.redactEmailAddress("DozeJobInfo",persistableExtras.toString())+"/"+component.flattenToShortString()+")";
      }


      /**
       * The write order here must match the Parcel constructor exactly. Parcel data carries no
       * field names, so reordering one side misreads every value after it.
       */
      @Override
      public void writeToParcel(Parcel out, int flags) {
          out.writeInt(jobId);
          out.writeString(tag);
          out.writeParcelable(component, flags);
          out.writeBundle(extras);
          out.writePersistableBundle(persistableExtras);
          out.writeLong(startTime);
          out.writeLong(deadline);
          // Written as 1 or 0; the reader treats any value other than 1 as false.
          out.writeInt(persisted ? 1 : 0);
          out.writeLong(lastRunTime);
      }

      public static final Parcelable.Creator<DozeJobInfo> CREATOR = new Parcelable.Creator<DozeJobInfo>() {
          public DozeJobInfo createFromParcel(Parcel in) {
              return new DozeJobInfo(in);
          }

          public DozeJobInfo[] newArray(int size) {
              return new DozeJobInfo[size];
          }
      };

      private DozeJobInfo(Parcel in) {
          // This class's loader is passed so the ComponentName and bundle contents can be resolved
          // when unparcelled.
          ClassLoader classLoader = DozeJobInfo.class.getClassLoader();
          jobId = in.readInt();
          tag = in.readString();
          component = in.readParcelable(classLoader);
          extras = in.readBundle(classLoader);
          persistableExtras = in.readPersistableBundle(classLoader);
          startTime = in.readLong();
          deadline = in.readLong();
          persisted = in.readInt() == 1;
          lastRunTime = in.readLong();
      }

      @Override
      public int describeContents() {
          return 0;
      }
    }
