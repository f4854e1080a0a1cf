/*
 * Keeps per-code timestamps and per-zone play counters in memory behind one lock and persists them
 * to state.properties. configure reads the file into the old_ maps, and each getter or setter
 * moves an entry into the live maps on first access, seeding it from the loaded value or a
 * default. saveState writes only the live maps, so loaded entries that were never touched after
 * configure are not written back. configure must run before any accessor, since it creates lock.
 */
package com.jirbo.adcolony;

import java.util.HashMap;

// Concurrent access to state data
class StateManager
{
   static volatile boolean loaded;
   static Object lock;

   static HashMap<String,Long> timestamps;
   static HashMap<String,Long> old_timestamps;

   static HashMap<String,ZoneState> zone_state;
   static HashMap<String,ZoneState> old_zone_state;

   static void configure ()
   {
      // Guards configure against running twice and lets saveState skip when nothing is loaded.
      // unload clears the flag, so a later configure rebuilds every map from the file.
      if (! loaded)
      {
         lock = new Object();

         timestamps = new HashMap<String,Long>();
         old_timestamps = new HashMap<String,Long>();

         zone_state = new HashMap<String,ZoneState>();
         old_zone_state = new HashMap<String,ZoneState>();

         // A missing or malformed file is only logged. The maps stay empty or partly filled, and
         // loading still counts as done.
         try
         {
            JSON.JSObject state = JSON.load("state.properties");

            if ( state.contains("timestamps") )
            {
               JSON.JSObject ts = state.get("timestamps");
               for (String code : ts.keys())
                  old_timestamps.put(code,ts.getLong(code));
            }
            if ( state.contains("zone_state") )
            {
               JSON.JSObject zs = state.get("zone_state");
               for (String zid : zs.keys())
               {
                  ZoneState zsi = new ZoneState(zs.get(zid));
                  old_zone_state.put(zsi.zone_id,zsi);
               }
            }
         }
         catch (Exception e)
         {
            AdColony.logError("Failed to load state.properties");
         }

         loaded = true;
      }
   }

   static void unload ()
   {
      if (loaded)
      {
         // State is saved before loaded is cleared, because saveState returns early once loaded is
         // false.
         saveState();
         synchronized (lock)
         {
            loaded = false;
         }
      }
   }

   static void saveState ()
   {
      if (! loaded)
         return;
      synchronized (lock)
      {
         try
         {
            JSON.JSObject state = new JSON.JSObject();

            JSON.JSObject tstamps = new JSON.JSObject();
            state.set("timestamps",tstamps);
            for ( String code : timestamps.keySet() )
               tstamps.set(code,new JSON.JSNumber(timestamps.get(code).longValue()));

            JSON.JSObject zone_state_obj = new JSON.JSObject();
            state.set("zone_state",zone_state_obj);
            for ( ZoneState info : zone_state.values() )
            {
               JSON.JSObject info_obj = new JSON.JSObject();
               zone_state_obj.set(info.zone_id,info_obj);
               info.store(info_obj);
            }

            state.save("state.properties");

            AdColony.logInfo("Saved state.properties.");
         }
         catch (Exception e)
         {
            AdColony.logError("Failed to save state.properties");
         }
      }
   }

   /**
    * Looks in the live map first, then in the loaded one, and defaults to 0. The result is stored
    * in the live map, so it is saved later even if it is never set.
    */
   static long getTimestamp (String code)
   {
      synchronized (lock)
      {
         long result = 0;

         if ( timestamps.containsKey(code) )
            result = timestamps.get(code);
         else
         {
            if ( old_timestamps.containsKey(code) )
               result = old_timestamps.get(code);
            timestamps.put(code,result);
         }

         return result;
      }
   }

   static void setTimestamp (String code, long time)
   {
      synchronized (lock)
      {
         timestamps.put(code,time);
      }
   }

   /**
    * Every caller here holds lock, which this method needs because it can insert into zone_state.
    * A zone not seen before gets a fresh ZoneState with last_vc_date set to never and zero
    * counters.
    */
   static ZoneState findZoneState (String zid)
   {
      ZoneState zsi = zone_state.get(zid);
      if ( zsi == null )
      {
         zsi = old_zone_state.get(zid);
         if ( zsi == null )
            zsi = new ZoneState(zid);
         zone_state.put(zid,zsi);
      }
      return zsi;
   }

   static void setCurVCPlays (String zid, int plays)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         zsi.cur_vc_plays = plays;
      }
   }

   static int getCurVCPlays (String zid)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         return zsi.cur_vc_plays;
      }
   }

   static void setCurPlays (String zid, int plays)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         zsi.cur_plays = plays;
      }
   }

   static int getCurPlays (String zid)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         return zsi.cur_plays;
      }
   }

   static void setCurInterval (String zid, int interval)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         zsi.cur_interval = interval;
      }
   }

   static int getCurInterval (String zid)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         return zsi.cur_interval;
      }
   }

   static void setLastVCPlayDate (String zid, String date_string)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         zsi.last_vc_date = date_string;
      }
   }

   static String getLastVCPlayDate (String zid)
   {
      synchronized (lock)
      {
         ZoneState zsi = findZoneState(zid);
         return zsi.last_vc_date;
      }
   }


   static class ZoneState
   {
      String zone_id;
      String last_vc_date = "never";
      int cur_vc_plays;
      int cur_plays;
      int cur_interval;
      int cur_video_plays;

      ZoneState (String zid)
      {
         zone_id = zid;
      }

      /**
       * Only zone_id, last_vc_date and cur_vc_plays are restored. cur_plays and cur_interval start
       * at 0 on every load, and store writes back only the same three fields.
       */
      ZoneState (JSON.JSObject state)
      {
         zone_id = state.getString("zone_id");
         last_vc_date = state.getString("last_vc_date");
         cur_vc_plays = state.getInt("cur_vc_plays");
         cur_plays = 0;
         cur_interval = 0;
      }

      void store (JSON.JSObject state)
      {
         state.set("zone_id",zone_id);
         state.set("last_vc_date",last_vc_date);
         state.set("cur_vc_plays",cur_vc_plays);
      }

   }
}
