/*
 * Runs once per day at midnight as an alarm-driven receiver. It first re-arms its own alarm for
 * the next midnight. It then records the day's download and upload deltas from the "wpref" and
 * "mobile" counters into one of three 30-day blocks, each block a pair of stores
 * ("wpref1"/"mobile1" and so on). The counter "i" in "mobile1" walks the rotation so an old block
 * is cleared before reuse, and each block's "j" counts its filled days. Finally it rebuilds the
 * block date labels through dmpref1, dmpref2 and dmpref3, saves them as JSON and moves the
 * baselines up to the current counters.
 */
package com.renmera.currentinternetusagespeeddatacounter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EndOfDay extends BroadcastReceiver {
   /**
    * Date labels for the blocks, rebuilt from scratch on each firing and saved as a JSON array
    * under "date" in "mobile".
    */
   ArrayList<String> date;
   /**
    * Day number just written in the active block, 1 to 30; it prefixes that day's keys, so day 7
    * is stored as "7wd", "7wu", "7md", "7mu", "7month" and "7day".
    */
   int j;
   /**
    * Unsuffixed stores hold the live counters and baselines; suffixes 1 to 3 name the three
    * blocks, each split into a "wpref" half and a "mobile" half, and "mobile1" also carries the
    * rotation counter "i" for all blocks.
    */
   SharedPreferences.Editor meditor;
   SharedPreferences.Editor meditor1;
   SharedPreferences.Editor meditor2;
   SharedPreferences.Editor meditor3;
   SharedPreferences mpref;
   SharedPreferences mpref1;
   SharedPreferences mpref2;
   SharedPreferences mpref3;
   SharedPreferences spref;
   SharedPreferences.Editor weditor;
   SharedPreferences.Editor weditor1;
   SharedPreferences.Editor weditor2;
   SharedPreferences.Editor weditor3;
   SharedPreferences wpref;
   SharedPreferences wpref1;
   SharedPreferences wpref2;
   SharedPreferences wpref3;

   /**
    * Inserts block 1's label at index: a range such as "Mar 1 - Mar 30" once both start and end
    * are set, only the start date while the block is still filling, and nothing if the block has
    * never started.
    */
   private void dmpref1(int index) {
      if (this.mpref1.getInt("start", 0) == 1 && this.mpref1.getInt("end", 0) == 1) {
         this.date.add(index, this.mpref1.getString("smonth_name", "") + " " + this.mpref1.getString("sday_number", "") + " - " + this.mpref1.getString("emonth_name", "") + " " + this.mpref1.getString("eday_number", ""));
      } else if (this.mpref1.getInt("start", 0) == 1) {
         this.date.add(index, this.mpref1.getString("smonth_name", "") + " " + this.mpref1.getString("sday_number", ""));
      }

   }

   /**
    * Same as dmpref1, for block 2.
    */
   private void dmpref2(int index) {
      if (this.mpref2.getInt("start", 0) == 1 && this.mpref2.getInt("end", 0) == 1) {
         this.date.add(index, this.mpref2.getString("smonth_name", "") + " " + this.mpref2.getString("sday_number", "") + " - " + this.mpref2.getString("emonth_name", "") + " " + this.mpref2.getString("eday_number", ""));
      } else if (this.mpref2.getInt("start", 0) == 1) {
         this.date.add(index, this.mpref2.getString("smonth_name", "") + " " + this.mpref2.getString("sday_number", ""));
      }

   }

   /**
    * Same as dmpref1, for block 3.
    */
   private void dmpref3(int index) {
      if (this.mpref3.getInt("start", 0) == 1 && this.mpref3.getInt("end", 0) == 1) {
         this.date.add(index, this.mpref3.getString("smonth_name", "") + " " + this.mpref3.getString("sday_number", "") + " - " + this.mpref3.getString("emonth_name", "") + " " + this.mpref3.getString("eday_number", ""));
      } else if (this.mpref3.getInt("start", 0) == 1) {
         this.date.add(index, this.mpref3.getString("smonth_name", "") + " " + this.mpref3.getString("sday_number", ""));
      }

   }

   @Override
   public void onReceive(Context context, Intent intent) {
      this.spref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
      // Acts only on its own alarm action and only while "run" in Settings is 1; otherwise nothing
      // is rescheduled, so the daily chain stops until something arms the alarm again.
      if (intent.getAction().equals("com.renmera.currentinternetusagespeeddatacounter.START_ALARM") && this.spref.getInt("run", 0) == 1) {
         AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
         // Each firing schedules the next one with the same action, target and request code 0, so
         // the existing pending intent is matched and the alarm replaced rather than duplicated.
         Intent alarmIntent = new Intent(context, EndOfDay.class);
         alarmIntent.setAction("com.renmera.currentinternetusagespeeddatacounter.START_ALARM");
         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
         // Schedule the next run for the coming midnight
         Calendar nextMidnight = Calendar.getInstance();
         // Adding a day before zeroing the time means a firing at 00:00:03 on the 10th targets
         // 00:00 on the 11th rather than the midnight just passed.
         nextMidnight.add(Calendar.DATE, 1);
         nextMidnight.set(Calendar.HOUR_OF_DAY, 0);
         nextMidnight.set(Calendar.MINUTE, 0);
         nextMidnight.set(Calendar.SECOND, 0);
         nextMidnight.set(Calendar.MILLISECOND, 0);
         // On API 23+ the AllowWhileIdle variant lets it fire during Doze.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMidnight.getTimeInMillis(), pendingIntent);
         } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextMidnight.getTimeInMillis(), pendingIntent);
         }

         this.wpref = context.getSharedPreferences("wpref", Context.MODE_PRIVATE);
         this.mpref = context.getSharedPreferences("mobile", Context.MODE_PRIVATE);
         this.weditor = this.wpref.edit();
         this.meditor = this.mpref.edit();
         this.wpref1 = context.getSharedPreferences("wpref1", Context.MODE_PRIVATE);
         this.mpref1 = context.getSharedPreferences("mobile1", Context.MODE_PRIVATE);
         this.weditor1 = this.wpref1.edit();
         this.meditor1 = this.mpref1.edit();
         this.wpref2 = context.getSharedPreferences("wpref2", Context.MODE_PRIVATE);
         this.mpref2 = context.getSharedPreferences("mobile2", Context.MODE_PRIVATE);
         this.weditor2 = this.wpref2.edit();
         this.meditor2 = this.mpref2.edit();
         this.wpref3 = context.getSharedPreferences("wpref3", Context.MODE_PRIVATE);
         this.mpref3 = context.getSharedPreferences("mobile3", Context.MODE_PRIVATE);
         this.weditor3 = this.wpref3.edit();
         this.meditor3 = this.mpref3.edit();
         this.date = new ArrayList<>();
         // Daily usage is kept in three 30-day blocks used in turn; "i" in mobile1 tracks which block gets reset next
         if (this.mpref1.getInt("j", 0) < 30) {
            // i is 1 only after block 3 has filled, so block 1 holds an earlier round and both
            // halves are wiped first; clear() is applied before the puts of the same commit, so
            // the new i of 2 survives it.
            if (this.mpref1.getInt("i", 0) == 1) {
               this.meditor1.clear();
               this.weditor1.clear();
               this.meditor1.putInt("i", 2);
               this.weditor1.commit();
               this.meditor1.commit();
            }

            // Read after the reset commit, so a cleared block restarts at day 1.
            this.j = this.mpref1.getInt("j", 0) + 1;
            this.meditor1.putInt("j", this.j);
            // The alarm fires at midnight, so the day being closed is yesterday. "MMM" uses the
            // default locale, and the day of month has no padding.
            Calendar yesterday = Calendar.getInstance();
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
            yesterday.add(Calendar.DATE, -1);
            String monthName = monthFormat.format(yesterday.getTime());
            String dayNumber = String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH));
            // Each daily figure is the live counter minus the baseline saved by the previous
            // firing; e.g. mDownloadData 5000 with olddownload 3200 stores 1800 under "7wd" on day
            // 7.
            this.weditor1.putLong(this.j + "wd", this.wpref.getLong("mDownloadData", 0L) - this.wpref.getLong("olddownload", 0L));
            this.weditor1.putLong(this.j + "wu", this.wpref.getLong("mUploadData", 0L) - this.wpref.getLong("oldupload", 0L));
            this.meditor1.putLong(this.j + "md", this.mpref.getLong("mDownloadData", 0L) - this.mpref.getLong("olddownload", 0L));
            this.meditor1.putLong(this.j + "mu", this.mpref.getLong("mUploadData", 0L) - this.mpref.getLong("oldupload", 0L));
            // Block totals add the same deltas to what the block already holds; after a clear they
            // start again from 0.
            this.weditor1.putLong("wtotaldownload", this.wpref1.getLong("wtotaldownload", 0L) + this.wpref.getLong("mDownloadData", 0L) - this.wpref.getLong("olddownload", 0L));
            this.weditor1.putLong("wtotalupload", this.wpref1.getLong("wtotalupload", 0L) + this.wpref.getLong("mUploadData", 0L) - this.wpref.getLong("oldupload", 0L));
            this.meditor1.putLong("mtotaldownload", this.mpref1.getLong("mtotaldownload", 0L) + this.mpref.getLong("mDownloadData", 0L) - this.mpref.getLong("olddownload", 0L));
            this.meditor1.putLong("mtotalupload", this.mpref1.getLong("mtotalupload", 0L) + this.mpref.getLong("mUploadData", 0L) - this.mpref.getLong("oldupload", 0L));
            this.meditor1.putString(this.j + "month", monthName);
            this.meditor1.putString(this.j + "day", dayNumber);
            // "now" records which block, 1 to 3, received today's entry; it goes through the
            // "mobile" editor and is saved by the commit near the end.
            this.meditor.putInt("now", 1);
            this.weditor1.commit();
            this.meditor1.commit();
            // j is read back after the commit, so it equals this.j; day 1 fixes the block's start
            // label and day 30 its end label, both used by dmpref1.
            if (this.mpref1.getInt("j", 0) == 1) {
               this.meditor1.putString("smonth_name", monthName);
               this.meditor1.putString("sday_number", dayNumber);
               this.meditor1.putInt("start", 1);
               this.meditor1.commit();
            }

            if (this.mpref1.getInt("j", 0) == 30) {
               this.meditor1.putString("emonth_name", monthName);
               this.meditor1.putString("eday_number", dayNumber);
               this.meditor1.putInt("end", 1);
               this.meditor1.commit();
            }

            // Hands over to block 2 only in the rotation phase (i of 2): block 2's j becomes 0 and
            // i becomes 3, so the next firing skips the full block 1 and clears block 2. In the
            // first round i stays 0, block 2's j is already 0 by default and no clear happens.
            if (this.mpref1.getInt("j", 0) == 30 && this.mpref1.getInt("i", 0) == 2) {
               this.meditor2.putInt("j", 0);
               this.meditor1.putInt("i", 3);
               this.meditor1.commit();
               this.meditor2.commit();
            }
         } else if (this.mpref2.getInt("j", 0) < 30) {
            // i is 3 only when block 1 has just refilled, so block 2 holds an older round and is
            // wiped before reuse.
            if (this.mpref1.getInt("i", 0) == 3) {
               this.meditor2.clear();
               this.weditor2.clear();
               this.meditor1.putInt("i", 4);
               this.meditor1.commit();
               this.weditor2.commit();
               this.meditor2.commit();
            }

            this.j = this.mpref2.getInt("j", 0) + 1;
            this.meditor2.putInt("j", this.j);
            Calendar yesterday = Calendar.getInstance();
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
            yesterday.add(Calendar.DATE, -1);
            String monthName = monthFormat.format(yesterday.getTime());
            String dayNumber = String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH));
            this.weditor2.putLong(this.j + "wd", this.wpref.getLong("mDownloadData", 0L) - this.wpref.getLong("olddownload", 0L));
            this.weditor2.putLong(this.j + "wu", this.wpref.getLong("mUploadData", 0L) - this.wpref.getLong("oldupload", 0L));
            this.meditor2.putLong(this.j + "md", this.mpref.getLong("mDownloadData", 0L) - this.mpref.getLong("olddownload", 0L));
            this.meditor2.putLong(this.j + "mu", this.mpref.getLong("mUploadData", 0L) - this.mpref.getLong("oldupload", 0L));
            this.weditor2.putLong("wtotaldownload", this.wpref2.getLong("wtotaldownload", 0L) + this.wpref.getLong("mDownloadData", 0L) - this.wpref.getLong("olddownload", 0L));
            this.weditor2.putLong("wtotalupload", this.wpref2.getLong("wtotalupload", 0L) + this.wpref.getLong("mUploadData", 0L) - this.wpref.getLong("oldupload", 0L));
            this.meditor2.putLong("mtotaldownload", this.mpref2.getLong("mtotaldownload", 0L) + this.mpref.getLong("mDownloadData", 0L) - this.mpref.getLong("olddownload", 0L));
            this.meditor2.putLong("mtotalupload", this.mpref2.getLong("mtotalupload", 0L) + this.mpref.getLong("mUploadData", 0L) - this.mpref.getLong("oldupload", 0L));
            this.meditor2.putString(this.j + "month", monthName);
            this.meditor2.putString(this.j + "day", dayNumber);
            this.meditor.putInt("now", 2);
            this.weditor2.commit();
            this.meditor2.commit();
            if (this.mpref2.getInt("j", 0) == 1) {
               this.meditor2.putString("smonth_name", monthName);
               this.meditor2.putString("sday_number", dayNumber);
               this.meditor2.putInt("start", 1);
               this.meditor2.commit();
            }

            if (this.mpref2.getInt("j", 0) == 30) {
               this.meditor2.putString("emonth_name", monthName);
               this.meditor2.putString("eday_number", dayNumber);
               this.meditor2.putInt("end", 1);
               this.meditor2.commit();
            }

            // Same handover as for block 1, moving the rotation on to block 3 with i set to 5.
            if (this.mpref2.getInt("j", 0) == 30 && this.mpref1.getInt("i", 0) == 4) {
               this.meditor3.putInt("j", 0);
               this.meditor1.putInt("i", 5);
               this.meditor1.commit();
               this.meditor3.commit();
            }
         } else if (this.mpref3.getInt("j", 0) < 30) {
            // i is 5 only when block 2 has just refilled, so block 3 is wiped before reuse.
            if (this.mpref1.getInt("i", 0) == 5) {
               this.meditor3.clear();
               this.weditor3.clear();
               this.meditor1.putInt("i", 6);
               this.meditor1.commit();
               this.weditor3.commit();
               this.meditor3.commit();
            }

            this.j = this.mpref3.getInt("j", 0) + 1;
            this.meditor3.putInt("j", this.j);
            Calendar yesterday = Calendar.getInstance();
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
            yesterday.add(Calendar.DATE, -1);
            String monthName = monthFormat.format(yesterday.getTime());
            String dayNumber = String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH));
            this.weditor3.putLong(this.j + "wd", this.wpref.getLong("mDownloadData", 0L) - this.wpref.getLong("olddownload", 0L));
            this.weditor3.putLong(this.j + "wu", this.wpref.getLong("mUploadData", 0L) - this.wpref.getLong("oldupload", 0L));
            this.meditor3.putLong(this.j + "md", this.mpref.getLong("mDownloadData", 0L) - this.mpref.getLong("olddownload", 0L));
            this.meditor3.putLong(this.j + "mu", this.mpref.getLong("mUploadData", 0L) - this.mpref.getLong("oldupload", 0L));
            this.weditor3.putLong("wtotaldownload", this.wpref3.getLong("wtotaldownload", 0L) + this.wpref.getLong("mDownloadData", 0L) - this.wpref.getLong("olddownload", 0L));
            this.weditor3.putLong("wtotalupload", this.wpref3.getLong("wtotalupload", 0L) + this.wpref.getLong("mUploadData", 0L) - this.wpref.getLong("oldupload", 0L));
            this.meditor3.putLong("mtotaldownload", this.mpref3.getLong("mtotaldownload", 0L) + this.mpref.getLong("mDownloadData", 0L) - this.mpref.getLong("olddownload", 0L));
            this.meditor3.putLong("mtotalupload", this.mpref3.getLong("mtotalupload", 0L) + this.mpref.getLong("mUploadData", 0L) - this.mpref.getLong("oldupload", 0L));
            this.meditor3.putString(this.j + "month", monthName);
            this.meditor3.putString(this.j + "day", dayNumber);
            this.meditor.putInt("now", 3);
            this.weditor3.commit();
            this.meditor3.commit();
            if (this.mpref3.getInt("j", 0) == 1) {
               this.meditor3.putString("smonth_name", monthName);
               this.meditor3.putString("sday_number", dayNumber);
               this.meditor3.putInt("start", 1);
               this.meditor3.commit();
            }

            if (this.mpref3.getInt("j", 0) == 30) {
               this.meditor3.putString("emonth_name", monthName);
               this.meditor3.putString("eday_number", dayNumber);
               this.meditor3.putInt("end", 1);
               this.meditor3.commit();
            }

            // Filling block 3 restarts the cycle with no check on i: block 1's j goes to 0 and i
            // to 1, so the next firing returns to block 1 and clears it. This is also how the
            // first round, with i still 0, enters the rotation.
            if (this.mpref3.getInt("j", 0) == 30) {
               this.meditor1.putInt("j", 0);
               this.meditor1.putInt("i", 1);
               this.meditor1.commit();
            }
         }

         // Every dmpref call inserts at index 0, so the block called last ends up first. With i of
         // 2 the list reads block 1, block 3, block 2; with i of 4 it reads block 2, block 1,
         // block 3; otherwise it reads block 3, block 2, block 1. Blocks that never started add
         // nothing.
         if (this.mpref1.getInt("i", 0) == 2) {
            this.dmpref2(0);
            this.dmpref3(0);
            this.dmpref1(0);
         } else if (this.mpref1.getInt("i", 0) == 4) {
            this.dmpref3(0);
            this.dmpref1(0);
            this.dmpref2(0);
         } else {
            this.dmpref1(0);
            this.dmpref2(0);
            this.dmpref3(0);
         }

         // Saved in the same commit as "now", so the block index and the labels are written
         // together.
         String json = new Gson().toJson(this.date);
         this.meditor.putString("date", json);
         this.meditor.commit();
         // This runs after the deltas above have been read. It raises the baselines to the current
         // counters so the next firing's deltas cover only the coming day.
         this.weditor.putLong("olddownload", this.wpref.getLong("mDownloadData", 0L));
         this.weditor.putLong("oldupload", this.wpref.getLong("mUploadData", 0L));
         this.meditor.putLong("olddownload", this.mpref.getLong("mDownloadData", 0L));
         this.meditor.putLong("oldupload", this.mpref.getLong("mUploadData", 0L));
         // "started" is 1 from the end of the first completed firing onward.
         this.meditor.putInt("started", 1);
         this.weditor.commit();
         this.meditor.commit();
      }

   }
}
