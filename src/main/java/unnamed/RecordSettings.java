/*
 * Keeps the browser's persistent state in MIDP record stores: user settings held as static fields,
 * single-record stores for other data, a multi-record store of keyed entries, and a table of up to
 * five themes. Settings go out through serializeSettings and come back through loadSettings, which
 * read and write the same fields in the same order as one record in store storeNames[0]. Entries
 * are MenuItem objects, written as one record each by encodeEntry and rebuilt by decodeEntry.
 * Themes come from application resources for slots 0 and 1 and from stores t0 to t2 for slots 2 to
 * 4; loadThemes builds the table, buildManagerPage renders it, and parseTheme loads one theme into
 * themeColors and themeImages. Each store access opens the store, works on it and closes it in a
 * finally block, and most failures surface as false, null or a negative code rather than an
 * exception.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Only static state and static methods live here; the private constructor below keeps the class
 * from being instantiated.
 */
public final class RecordSettings {
   // names of the record stores this class manages; unknown stores get deleted
   public static final String[] storeNames = new String[]{"A", "B", "G", "D", "E", "F", "t0", "t1", "t2", "N", "M", "GL", "GI", "GI2", "GI3", "GD", "TMP", "NAV", "P", "CK", "V", "INT"};
   /**
    * These initial values hold until loadSettings overwrites them from the stored record;
    * applyDefaults reassigns most of them, with orientation set to 1 there.
    */
   public static byte displayMode = 0;
   public static byte fontSize = 3;
   public static byte zoomLevel = 3;
   public static byte imageMode = 0;
   public static byte cacheMode = 1;
   public static byte connectionMode = 4;
   public static byte scrollMode = 0;
   public static byte proxyIndex = -1;
   public static byte pageSize = 3;
   public static byte orientation = 0;
   /**
    * Bit set manipulated through setFlag and clearFlag; the initial value 1 has only bit 0 set.
    */
   public static byte flags = 1;
   public static byte layoutMode = 0;
   public static boolean showImages = true;
   public static boolean fullScreen = false;
   public static byte themeIndex = 0;
   public static byte keyMode = 0;
   public static byte startMode = 0;
   public static byte choiceIndex = -1;
   public static byte backgroundMode = 1;
   public static byte preloadMode = 1;
   public static boolean compactMode = false;
   public static boolean soundEnabled = true;
   public static byte encoding = 0;
   public static byte historyMode = 1;
   public static byte cookieMode = 0;
   public static boolean autoLogin = true;
   public static boolean showStatusBar = true;
   public static byte languageIndex = 0;
   public static String lastAddress = "";
   public static String lastKeyword = "";
   public static long lastUpdateTime = 0L;
   /**
    * Value is in milliseconds: 86400000 ms is 24 hours.
    */
   public static long updateInterval = 86400000L;
   /**
    * Six switches, the first three on by default.
    */
   public static boolean[] visibleItems = new boolean[]{true, true, true, false, false, false};
   public static short maxCount = 30;
   public static byte downloadMode = 1;
   public static byte uploadMode = 0;
   public static boolean rememberForms = false;
   public static boolean blockPopups = false;
   public static boolean showTips = true;
   public static byte networkType = -2;
   public static byte accessPoint = 0;
   public static byte wapMode = 0;
   public static byte extraMode = 0;
   /**
    * Info string of the last theme parsed with full set; getThemeInfo searches it and it stays
    * null until such a parse succeeds.
    */
   private static String themeInfo = null;
   // per theme: store name, display name, {valid, complete}, icon bytes
   private static Object[][] themes;
   /**
    * A single page object reused by every buildManagerPage call, cleared and rebuilt each time.
    */
   private static ItemData managerPage;
   /**
    * Target of the back links placed at the top and bottom of the manager page.
    */
   public static String backUrl;
   /**
    * Number of occupied theme slots: raised by loadThemes and storeTheme, lowered by deleteTheme,
    * and compared against 5 in installTheme.
    */
   private static int themeCount;
   /**
    * Filled by readThemeColors; entries 247 and 142 also feed MainApp.themeColor and
    * ItemData.linkStyle.
    */
   public static int[] themeColors = new int[381];
   /**
    * Per-image theme data: null means nothing is known yet, an empty array means the image is
    * known to be absent, anything else is image bytes for getThemeImage to decode.
    */
   private static byte[][] themeImages = new byte[64][];
   /** 1 shows menus as a grid instead of popup levels. */
   public static byte menuLayout = 0;
   /** Text size: 0 small, 1 medium, 2 large. */
   public static byte sizeMode = 1;
   public static byte remoteMode = 0;
   public static byte messageMode = 0;
   public static byte shrinkMode = 0;
   /** Bookmarks opened from another page load their address. */
   public static boolean linksEnabled = true;
   /** The store whose records the start counts. */
   public static String startStore = storeNames[10];

   private RecordSettings() {
   }

   /**
    * ORs in the mask 1 << bit and returns the new value; the compound assignment narrows to byte.
    * Example: flags 1 and setFlag(2) give 5. Bit 7 makes the stored byte negative.
    */
   public static final byte setFlag(int bit) {
      return flags |= 1 << bit;
   }

   /**
    * Clears the mask 1 << bit through FontUtil.clearBits and narrows the result back to byte.
    */
   public static final void clearFlag(int bit) {
      flags = (byte)FontUtil.clearBits(flags, 1 << bit);
   }

   public static final boolean isFirstFlagSet() {
      return FontUtil.hasFlag(flags, 1);
   }

   /** A first launch is one with no stored settings. */
   public static boolean isFirstLaunch() {
      // readStore also returns null when the store is empty or cannot be opened, so an unreadable
      // settings store counts as a first launch too.
      return readStore(storeNames[0]) == null;
   }

   public static boolean isBackgroundDisabled() {
      return backgroundMode == 0;
   }

   public static final boolean isSecondFlagSet() {
      return FontUtil.hasFlag(flags, 2);
   }

   /**
    * replace is true, so the settings store is deleted and recreated with exactly one record; if
    * serializeSettings yields null, writeStore rejects it and this returns false.
    */
   public static synchronized boolean saveSettings() {
      return writeStore(storeNames[0], serializeSettings(), true, -1);
   }

   /**
    * Returns true only once every field up to and including the icon values has been read; a
    * failure earlier leaves the fields already read overwritten and the rest untouched.
    */
   private static synchronized boolean loadSettings() {
      byte[] data = readStore(storeNames[0]);
      boolean loaded = false;
      // The loop below writes into IconTable.entries, so the table must exist before reading
      // starts.
      if (IconTable.entries == null) {
         IconTable.init();
      }

      if (data != null) {
         ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(byteInput);

         try {
            MainApp.primaryText = input.readUTF();
            MainApp.secondaryText = input.readUTF();
            displayMode = input.readByte();
            fontSize = input.readByte();
            imageMode = input.readByte();
            connectionMode = input.readByte();
            scrollMode = input.readByte();
            flags = input.readByte();
            themeIndex = input.readByte();
            keyMode = input.readByte();
            startMode = input.readByte();
            choiceIndex = input.readByte();
            backgroundMode = input.readByte();
            preloadMode = input.readByte();
            encoding = input.readByte();
            historyMode = input.readByte();
            cookieMode = input.readByte();
            languageIndex = input.readByte();
            layoutMode = input.readByte();
            pageSize = input.readByte();
            showImages = input.readBoolean();
            fullScreen = input.readBoolean();
            compactMode = input.readBoolean();
            soundEnabled = input.readBoolean();
            // The stored count must not exceed the current number of icon entries; a larger count
            // runs off the array, the exception is caught and loading reports failure.
            int count = input.readInt();

            // Each entry is an Object[] whose element 1 is a short[]; only element 1 of that array
            // is persisted.
            for(int index = 0; index < count; ++index) {
               ((short[])((Object[])IconTable.entries[index])[1])[1] = input.readShort();
            }

            // Set before the trailing fields, so a record that ends early still counts as loaded:
            // the EOFException is caught and the remaining fields keep their current values. New
            // fields therefore belong at the end of both the writer and the reader.
            loaded = true;
            Strings.savedName = input.readUTF();
            MainApp.extraText = input.readUTF();
            Strings.savedCode = input.readUTF();
            autoLogin = input.readBoolean();
            Strings.savedMode = input.readByte();
            downloadMode = input.readByte();
            uploadMode = input.readByte();
            zoomLevel = input.readByte();
            cacheMode = input.readByte();
            showStatusBar = input.readBoolean();
            Strings.savedPath = input.readUTF();
            rememberForms = input.readBoolean();
            blockPopups = input.readBoolean();
            orientation = input.readByte();
            proxyIndex = input.readByte();
            showTips = input.readBoolean();
            networkType = input.readByte();
            lastAddress = input.readUTF();
            lastKeyword = input.readUTF();
            accessPoint = input.readByte();
            wapMode = input.readByte();
            extraMode = input.readByte();
         } catch (Exception e) {
         } finally {
            try {
               input.close();
            } catch (IOException e) {
            }

            try {
               byteInput.close();
            } catch (IOException e) {
            }

         }
      }

      return loaded;
   }

   /**
    * Field order must match loadSettings exactly. Returns null if any write throws, for example
    * writeUTF on a null string or on text whose encoding exceeds 65535 bytes; the 200-byte initial
    * buffer grows as needed.
    */
   private static byte[] serializeSettings() {
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(200);
      DataOutputStream output = new DataOutputStream(byteOutput);
      byte[] data = null;

      try {
         output.writeUTF(MainApp.primaryText);
         output.writeUTF(MainApp.secondaryText);
         output.writeByte(displayMode);
         output.writeByte(fontSize);
         output.writeByte(imageMode);
         output.writeByte(connectionMode);
         output.writeByte(scrollMode);
         output.writeByte(flags);
         output.writeByte(themeIndex);
         output.writeByte(keyMode);
         output.writeByte(startMode);
         output.writeByte(choiceIndex);
         output.writeByte(backgroundMode);
         output.writeByte(preloadMode);
         output.writeByte(encoding);
         output.writeByte(historyMode);
         output.writeByte(cookieMode);
         output.writeByte(languageIndex);
         output.writeByte(layoutMode);
         output.writeByte(pageSize);
         output.writeBoolean(showImages);
         output.writeBoolean(fullScreen);
         output.writeBoolean(compactMode);
         output.writeBoolean(soundEnabled);
         // Needs IconTable.entries to be initialized; a null table throws here and the whole
         // method returns null.
         int count = IconTable.entries.length;
         output.writeInt(count);

         for(int index = 0; index < count; ++index) {
            output.writeShort(((short[])((Object[])IconTable.entries[index])[1])[1]);
         }

         output.writeUTF(Strings.savedName);
         output.writeUTF(MainApp.extraText);
         output.writeUTF(Strings.savedCode);
         output.writeBoolean(autoLogin);
         output.writeByte(Strings.savedMode);
         output.writeByte(downloadMode);
         output.writeByte(uploadMode);
         output.writeByte(zoomLevel);
         output.writeByte(cacheMode);
         output.writeBoolean(showStatusBar);
         output.writeUTF(Strings.savedPath);
         output.writeBoolean(rememberForms);
         output.writeBoolean(blockPopups);
         output.writeByte(orientation);
         output.writeByte(proxyIndex);
         output.writeBoolean(showTips);
         output.writeByte(networkType);
         output.writeUTF(lastAddress);
         output.writeUTF(lastKeyword);
         output.writeByte(accessPoint);
         output.writeByte(wapMode);
         // write(int) emits the low byte, the same single byte writeByte would write, which is
         // what loadSettings reads with readByte.
         output.write(extraMode);
         data = byteOutput.toByteArray();
      } catch (Exception e) {
      } finally {
         try {
            output.close();
         } catch (IOException e) {
         }

         try {
            byteOutput.close();
         } catch (IOException e) {
         }

      }

      return data;
   }

   /**
    * The counter is cleared in memory before saving; it is not one of the fields serializeSettings
    * writes.
    */
   public static synchronized boolean saveSettingsAndResetCounter() {
      SessionState.counter = 0;
      return saveSettings();
   }

   /**
    * Same as loadSettings; readSettings and reloadSettings are interchangeable entry points, as
    * are writeSettings and storeSettings for saveSettings.
    */
   public static synchronized boolean readSettings() {
      return loadSettings();
   }

   public static synchronized boolean writeSettings() {
      return saveSettings();
   }

   public static synchronized boolean reloadSettings() {
      return loadSettings();
   }

   public static synchronized boolean storeSettings() {
      return saveSettings();
   }

   /**
    * Always replaces, so store B holds just the latest data after a successful call.
    */
   public static synchronized boolean saveStoreB(byte[] data) {
      return writeStore(storeNames[1], data, true, -1);
   }

   public static synchronized byte[] loadStoreB() {
      return readStore(storeNames[1]);
   }

   /**
    * With replace false, an existing store keeps its records and the one with the highest id is
    * overwritten; an empty store gets a new record.
    */
   public static synchronized boolean saveStoreD(byte[] data, boolean replace) {
      return writeStore(storeNames[3], data, replace, -1);
   }

   public static synchronized byte[] loadStoreD() {
      return readStore(storeNames[3]);
   }

   public static synchronized boolean saveStoreE(byte[] data, boolean replace) {
      return writeStore(storeNames[4], data, replace, -1);
   }

   public static synchronized byte[] loadStoreE() {
      return readStore(storeNames[4]);
   }

   public static synchronized boolean saveStoreF(byte[] data, boolean replace) {
      return writeStore(storeNames[5], data, replace, -1);
   }

   public static synchronized byte[] loadStoreF() {
      return readStore(storeNames[5]);
   }

   /**
    * Changes only the in-memory values; nothing reaches storage until one of the save methods
    * runs.
    */
   public static synchronized void resetSettings() {
      applyDefaults();
   }

   private static synchronized void applyDefaults() {
      MainApp.primaryText = "";
      MainApp.secondaryText = "";
      MainApp.extraText = "";
      MainApp.inputText = "";
      MainApp.statusText = "";
      Strings.savedMode = 0;
      displayMode = 0;
      fontSize = 3;
      zoomLevel = 3;
      imageMode = 0;
      cacheMode = 1;
      connectionMode = 4;
      startMode = 0;
      pageSize = 3;
      flags = 1;
      orientation = 1;
      showImages = true;
      fullScreen = false;
      backgroundMode = 1;
      compactMode = false;
      soundEnabled = true;
      preloadMode = 1;
      encoding = 0;
      historyMode = 1;
      extraMode = 0;
      themeIndex = 0;
      keyMode = 0;
      // Selects the last choice; with an empty MainApp.choices array this becomes -1.
      choiceIndex = (byte)(MainApp.choices.length - 1);
      languageIndex = 0;
      lastAddress = "";
      lastKeyword = "";
      cookieMode = 0;
      layoutMode = 0;
      uploadMode = 0;
      downloadMode = 1;
      showStatusBar = true;
      rememberForms = false;
      blockPopups = false;
      proxyIndex = -1;
      showTips = true;
      // Defaults of other modules are reset together with these fields, including the counter that
      // saveSettingsAndResetCounter also clears.
      FontUtil.reset();
      IconTable.reset();
      SessionState.counter = 0;
      Strings.reset();
   }

   public static synchronized boolean deleteEntryStore() {
      return deleteStore(storeNames[2]);
   }

   /**
    * Returns -1 when opening fails. A close failure is the only exception that leaves the method,
    * hence the throws clause.
    */
   public static synchronized int getSizeAvailable(String name) throws RecordStoreException {
      int size = -1;
      RecordStore store = null;

      try {
         store = openStore(name);
         if (store != null) {
            size = store.getSizeAvailable();
         }
      } catch (Exception e) {
      } finally {
         if (store != null) {
            closeStore(store);
         }

      }

      return size;
   }

   /**
    * Returns -1 on failure. Because openStore creates missing stores, an unknown name yields 0 and
    * leaves an empty store behind.
    */
   public static synchronized int getRecordCount(String name) {
      int count = -1;
      RecordStore store = null;

      try {
         store = openStore(name);
         if (store != null) {
            count = store.getNumRecords();
         }
      } catch (Exception e) {
      } finally {
         if (store != null) {
            try {
               closeStore(store);
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            } catch (IllegalArgumentException e) {
            }
         }

      }

      return count;
   }

   // every store except the entry store holds a single record
   private static boolean isRegularStore(String name) {
      // Compares against the entry store name; a null name counts as regular because equals(null)
      // is false.
      return !storeNames[2].equals(name);
   }

   /**
    * Opens with create-if-missing, private access mode 0 and writable false, so only this suite
    * can write. Any failure is rethrown as a plain Exception carrying the store name and the cause
    * text.
    */
   public static synchronized RecordStore openStore(String name) throws Exception {
      if (name == null) {
         throw new IllegalArgumentException("openRMSStore(null)");
      }

      RecordStore store = null;
      String error = null;

      try {
         store = RecordStore.openRecordStore(name, true, 0, false);
      } catch (Exception e) {
         error = e.toString();
      }

      if (error != null) {
         throw new Exception("openRecordStore[table:" + name + "] fail>>" + error);
      } else {
         return store;
      }
   }

   /**
    * Each successful openStore must be balanced by one call here; the platform counts opens and
    * only the matching close releases the store.
    */
   public static synchronized void closeStore(RecordStore store) throws RecordStoreNotOpenException, RecordStoreException {
      if (store == null) {
         throw new IllegalArgumentException("closeRMS(null)");
      } else {
         store.closeRecordStore();
      }
   }

   /**
    * A negative reserve means 3072 bytes. The comparison is strict: writing 1000 bytes with the
    * default reserve needs more than 4072 bytes available.
    */
   private static synchronized boolean hasSpace(RecordStore store, int size, int reserve) throws RecordStoreNotOpenException {
      if (store == null) {
         throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
      } else {
         if (reserve < 0) {
            reserve = 3072;
         }

         return store.getSizeAvailable() > size + reserve;
      }
   }

   private static synchronized byte[] getRecord(RecordStore store, int recordId) throws RecordStoreException {
      return store.getRecord(recordId);
   }

   /**
    * Returns the id the platform assigns to the new record.
    */
   private static synchronized int addRecord(RecordStore store, byte[] data) throws RecordStoreException {
      return store.addRecord(data, 0, data.length);
   }

   private static synchronized void setRecord(RecordStore store, byte[] data, int recordId) throws RecordStoreException {
      store.setRecord(recordId, data, 0, data.length);
   }

   /**
    * Opening first creates the store if it is missing, so the later deleteRecordStore finds it and
    * a name that never existed still returns true.
    */
   public static synchronized boolean deleteStore(String name) {
      if (name == null) {
         return false;
      } else {
         RecordStore store = null;

         try {
            store = openStore(name);
            if (store != null) {
               RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
               if (null != enumeration) {
                  int count = enumeration.numRecords();

                  for(int index = 0; index < count; ++index) {
                     enumeration.nextRecordId();
                  }
               }
            }
         } catch (Exception e) {
         } finally {
            // The store must be closed before deletion, since deleteRecordStore fails on a store
            // that is still open.
            if (store != null) {
               try {
                  closeStore(store);
               } catch (Exception e) {
               }
            }

         }

         try {
            RecordStore.deleteRecordStore(name);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Refuses the entry store and null data. With replace, the store is deleted first and nothing
    * is written if that fails; the fresh store is then empty, so the data is added as the only
    * record.
    */
   private static synchronized boolean writeStore(String name, byte[] data, boolean replace, int reserve) {
      if (isRegularStore(name) && data != null) {
         boolean written = false;
         boolean deleted = false;
         if (replace) {
            deleted = deleteStore(name);
         }

         // Equivalent to !replace || deleted.
         if (!replace || replace && deleted) {
            RecordStore store = null;

            try {
               store = openStore(name);
               // Without enough space nothing is written and the method returns false.
               if (store != null && hasSpace(store, data.length, reserve)) {
                  RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                  if (null != enumeration) {
                     int count = enumeration.numRecords();
                     if (count == 0) {
                        addRecord(store, data);
                     } else {
                        // Overwrites the record with the highest id. Example: with records 1 and 3
                        // present, record 3 gets the data and record 1 stays as it was.
                        int lastId = 0;

                        for(int index = 0; index < count; ++index) {
                           lastId = Math.max(lastId, enumeration.nextRecordId());
                        }

                        setRecord(store, data, lastId);
                     }
                  }

                  written = true;
               }
            } catch (Exception e) {
            } finally {
               if (store != null) {
                  try {
                     closeStore(store);
                  } catch (RecordStoreNotOpenException e) {
                  } catch (RecordStoreException e) {
                  } catch (IllegalArgumentException e) {
                  }
               }

            }
         }

         return written;
      } else {
         return false;
      }
   }

   /**
    * Not synchronized itself, but it only delegates to the synchronized writeStore with replace
    * and the default reserve.
    */
   public static boolean writeStoreDefault(String name, byte[] data) {
      return writeStore(name, data, true, -1);
   }

   /**
    * Returns the record with the highest id, or null for the entry store, an empty store or any
    * failure.
    */
   public static synchronized byte[] readStore(String name) {
      if (!isRegularStore(name)) {
         return null;
      } else {
         byte[] data = null;
         RecordStore store = null;

         try {
            store = openStore(name);
            if (store != null) {
               RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
               if (null != enumeration) {
                  int count = enumeration.numRecords();
                  // Record ids start at 1, so -1 still being set after the loop means the store
                  // had no records.
                  int lastId = -1;

                  for(int index = 0; index < count; ++index) {
                     lastId = Math.max(lastId, enumeration.nextRecordId());
                  }

                  if (lastId != -1) {
                     data = getRecord(store, lastId);
                  }
               }
            }
         } catch (Exception e) {
         } finally {
            if (store != null) {
               try {
                  closeStore(store);
               } catch (RecordStoreNotOpenException e) {
               } catch (RecordStoreException e) {
               } catch (IllegalArgumentException e) {
               }
            }

         }

         return data;
      }
   }

   /**
    * Reports the space available to the first store the suite lists, or 0 when the suite has no
    * stores or a call fails.
    */
   public static final int getFreeSpace() {
      RecordStore store = null;

      try {
         String[] names = RecordStore.listRecordStores();
         if (names != null && names.length > 0) {
            store = openStore(names[0]);
            return store.getSizeAvailable();
         }
      } catch (Exception e) {
         return 0;
      } finally {
         // With no store listed, store is still null here and closeStore throws
         // IllegalArgumentException, which is swallowed.
         try {
            closeStore(store);
         } catch (Exception e) {
         }

      }

      return 0;
   }

   public static synchronized boolean saveEntries(Hashtable entries) {
      return writeEntries(storeNames[2], entries);
   }

   /**
    * Rewrites the entry store completely with one record per table entry. A null or empty table
    * returns false before anything is deleted, so the stored entries survive.
    */
   private static synchronized boolean writeEntries(String name, Hashtable entries) {
      if (!isRegularStore(name) && entries != null && entries.size() != 0) {
         boolean written = false;
         boolean deleted = deleteStore(name);
         if (!deleted) {
            return false;
         } else {
            RecordStore store = null;

            try {
               store = openStore(name);
               if (store != null) {
                  // The space check sums only the byte[] payloads, not keys, titles or addresses,
                  // and tests it against the default reserve.
                  int total = 0;
                  Enumeration values = entries.elements();
                  if (values != null) {
                     while(values.hasMoreElements()) {
                        MenuItem item;
                        if ((item = (MenuItem)values.nextElement()).data instanceof byte[]) {
                           total += ((byte[])item.data).length;
                        }
                     }
                  }

                  if (hasSpace(store, total, -1)) {
                     Enumeration keys = entries.keys();
                     if (keys != null) {
                        while(keys.hasMoreElements()) {
                           String key = (String)keys.nextElement();
                           MenuItem item = (MenuItem)entries.get(key);
                           addRecord(store, encodeEntry(item, key));
                        }

                        written = true;
                     }
                  }
               }
            } catch (Exception e) {
            } finally {
               if (store != null) {
                  try {
                     closeStore(store);
                  } catch (RecordStoreNotOpenException e) {
                  } catch (RecordStoreException e) {
                  } catch (IllegalArgumentException e) {
                  }
               }

            }

            return written;
         }
      } else {
         return false;
      }
   }

   /**
    * Record layout, which decodeEntry reads back in the same order: key, title, url, meta[0] as a
    * string, meta[1] as a long, size, type, enabled, state, then the payload length and bytes.
    * meta[1] must hold a Long.
    */
   private static byte[] encodeEntry(MenuItem item, String key) {
      byte[] data = null;
      ByteArrayOutputStream byteOutput = null;
      DataOutputStream output = null;

      try {
         byteOutput = new ByteArrayOutputStream();
         output = new DataOutputStream(byteOutput);
         output.writeUTF(key);
         output.writeUTF(item.title);
         output.writeUTF(item.url);
         output.writeUTF((String)item.meta[0]);
         output.writeLong(((Long)item.meta[1]).longValue());
         output.writeInt(item.size);
         output.writeByte(item.type);
         output.writeBoolean(item.enabled);
         output.writeByte(item.state);
         byte[] content;
         // A payload is kept only for byte[] data on items whose type is not 1; otherwise the
         // item's data is cleared in memory as well and a single zero byte is stored in its place.
         if (item.data != null && item.data instanceof byte[] && item.type != 1) {
            content = (byte[])item.data;
         } else {
            item.data = null;
            content = new byte[1];
         }

         output.writeInt(content.length);
         output.write(content, 0, content.length);
         data = byteOutput.toByteArray();
      } catch (Exception e) {
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException e) {
            }
         }

         if (byteOutput != null) {
            try {
               byteOutput.close();
            } catch (IOException e) {
            }
         }

      }

      return data;
   }

   public static synchronized MenuItem loadEntry(String key) {
      return readEntry(storeNames[2], key);
   }

   /**
    * Scans every record and decodes those whose first field equals key; if several match, the last
    * one enumerated wins. The result is a new MenuItem that is not added to any table.
    */
   private static synchronized MenuItem readEntry(String name, String key) {
      if (isRegularStore(name)) {
         return null;
      } else if (FontUtil.isEmpty(key)) {
         return null;
      } else {
         MenuItem item = null;
         RecordStore store = null;

         try {
            store = openStore(name);
            if (store != null) {
               RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
               if (null != enumeration) {
                  while(enumeration.hasNextElement()) {
                     byte[] record = enumeration.nextRecord();
                     Object[] fields = FontUtil.readFields(record);
                     String recordKey = (String)fields[0];
                     if (key.equals(recordKey)) {
                        item = decodeEntry(record, null);
                     }
                  }
               }
            }
         } catch (Exception e) {
         } finally {
            if (store != null) {
               try {
                  closeStore(store);
               } catch (RecordStoreNotOpenException e) {
               } catch (RecordStoreException e) {
               } catch (IllegalArgumentException e) {
               }
            }

         }

         return item;
      }
   }

   public static synchronized boolean loadEntries(Hashtable entries) {
      return readEntries(storeNames[2], entries);
   }

   /**
    * Merges every record into the given table and returns true once the enumeration is walked,
    * even if single records fail to decode, because decodeEntry swallows its own errors.
    */
   private static synchronized boolean readEntries(String name, Hashtable entries) {
      if (isRegularStore(name) || entries == null) {
         return false;
      } else {
         RecordStore store = null;
         boolean loaded = false;

         try {
            store = openStore(name);
            if (store != null) {
               RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
               if (enumeration != null) {
                  while(enumeration.hasNextElement()) {
                     byte[] record = enumeration.nextRecord();
                     decodeEntry(record, entries);
                  }

                  loaded = true;
               }
            }
         } catch (Exception e) {
         } finally {
            if (store != null) {
               try {
                  closeStore(store);
               } catch (RecordStoreNotOpenException e) {
               } catch (RecordStoreException e) {
               } catch (IllegalArgumentException e) {
               }
            }

         }

         return loaded;
      }
   }

   /**
    * With a table, an item already stored under the key only gets its data replaced, while title,
    * url and the other fields stay as in memory; an unknown key gets a full new MenuItem added. A
    * malformed record yields null and leaves the table unchanged.
    */
   private static MenuItem decodeEntry(byte[] record, Hashtable entries) {
      ByteArrayInputStream byteInput = null;
      DataInputStream input = null;
      MenuItem item = null;

      try {
         byteInput = new ByteArrayInputStream(record);
         input = new DataInputStream(byteInput);
         String key = input.readUTF();
         String title = input.readUTF();
         String url = input.readUTF();
         String metaText = input.readUTF();
         long metaTime = input.readLong();
         int size = input.readInt();
         byte type = input.readByte();
         boolean enabled = input.readBoolean();
         byte state = input.readByte();
         int length = input.readInt();
         byte[] content = new byte[length];
         input.read(content);
         // The key is tested only here; the new MenuItem itself does not keep it.
         if (entries != null && entries.containsKey(key)) {
            MenuItem existing = (MenuItem)entries.get(key);
            existing.data = content;
            item = existing;
         } else {
            MenuItem created = new MenuItem();
            created.title = title;
            created.url = url;
            created.meta = new Object[]{metaText, new Long(metaTime)};
            created.size = size;
            created.type = type;
            created.enabled = enabled;
            created.state = state;
            created.data = content;
            item = created;
            if (entries != null) {
               entries.put(key, created);
            }
         }
      } catch (Exception e) {
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
            }
         }

         if (byteInput != null) {
            try {
               byteInput.close();
            } catch (IOException e) {
            }
         }

      }

      return item;
   }

   /**
    * Deletes every store of the suite whose name is not in storeNames. Example: a store named X is
    * compared against all 22 names and then deleted, while t1 matches at index 7 and is kept.
    */
   public static void deleteUnknownStores() {
      try {
         String[] names = RecordStore.listRecordStores();
         if (names != null) {
            for(int index = 0; index < names.length; ++index) {
               int known = 0;

               while(true) {
                  if (known < storeNames.length) {
                     if (names[index].equals(storeNames[known])) {
                        break;
                     }

                     ++known;
                     continue;
                  }

                  deleteStore(names[index]);
                  break;
               }
            }
         }

      } catch (Throwable e) {
      }
   }

   /**
    * Rebuilds the theme manager page: back links at top and bottom, then one table row per slot
    * with a name, showing icon, name, status and use or delete links. A failure partway is
    * swallowed and the partly built page is still returned.
    */
   public static ItemData buildManagerPage() {
      try {
         if (managerPage == null) {
            managerPage = ItemData.getInstance();
            managerPage.reset();
            managerPage.setLayout(1);
            managerPage.setMode(9);
         } else {
            managerPage.clearContent(true);
            managerPage.resetScroll();
            managerPage.reset();
            managerPage.setMode(9);
         }

         managerPage.setEnabled(true);
         managerPage.pageId = "ext_manager_page";
         managerPage.setTitle(Messages.get(56));
         managerPage.beginLink(backUrl, null);
         managerPage.setStyle(ItemData.linkStyle);
         managerPage.addText(Messages.get(58).toCharArray());
         managerPage.endLink();
         if (themes == null) {
            loadThemes();
         }

         int shown = 0;
         managerPage.beginTable(1);
         boolean hasIncomplete = false;

         for(int index = 0; index < themes.length; ++index) {
            if (!FontUtil.isEmpty((String)themes[index][1])) {
               ++shown;
               // shown counts displayed rows, so striping follows visible order: if slots 0, 1 and
               // 3 are shown, slots 0 and 3 get the background.
               if ((shown & 1) == 1) {
                  managerPage.setStyle("background-color:#7f5ff;border-bottom-color:#cde9fd;border-top-color:#cde9fd;border-style:1px 0;border-width:1px 0;");
               }

               managerPage.beginRow();
               managerPage.beginCell();
               String imageKey = "img" + index;
               byte[] icon = (byte[])themes[index][3];
               managerPage.addImage(FontUtil.toBytes(imageKey), null, icon, 46, 46, 2);
               managerPage.endBlock();
               managerPage.beginCell();
               managerPage.addText(((String)themes[index][1]).toCharArray());
               // A complete flag of 0 marks the name with a red asterisk and turns on the notice
               // added after the table.
               if (((byte[])themes[index][2])[1] == 0) {
                  managerPage.setStyle("color:#F00");
                  managerPage.addText(new char[]{'*'});
                  hasIncomplete = true;
               }

               managerPage.newLine();
               // Status shows message 310 for an invalid theme, message 70 for the active slot,
               // and a use link carrying the slot index for other valid themes.
               byte valid = ((byte[])themes[index][2])[0];
               if (valid == 0) {
                  managerPage.setStyle("color:#959595");
                  managerPage.addText(Messages.get(310).toCharArray());
               } else if (index == themeIndex) {
                  managerPage.setStyle("color:#959595");
                  managerPage.addText(Messages.get(70).toCharArray());
               } else if (valid == 1) {
                  managerPage.beginLink("ext:use_theme:" + index, null);
                  managerPage.setStyle(ItemData.linkStyle);
                  managerPage.addText(Messages.get(57).toCharArray());
                  managerPage.endLink();
               }

               // the two built-in themes and the active one cannot be deleted
               if (index >= 2 && index != themeIndex) {
                  managerPage.beginLink("ext:delete_theme:" + index, null);
                  managerPage.setStyle(ItemData.linkStyle);
                  managerPage.addText(Messages.get(18).toCharArray());
                  managerPage.endLink();
               }

               managerPage.endBlock();
               managerPage.endBlock();
            }
         }

         managerPage.endBlock();
         managerPage.beginLink(backUrl, null);
         managerPage.setStyle(ItemData.linkStyle);
         managerPage.addText(Messages.get(58).toCharArray());
         managerPage.endLink();
         if (hasIncomplete) {
            managerPage.newLine();
            managerPage.setStyle("background-color:#fdf3d6");
            managerPage.beginBlock();
            managerPage.setStyle("color:#000");
            managerPage.addText(Messages.get(320).toCharArray());
            managerPage.endBlock();
         }

         managerPage.finish();
         managerPage.setReady(true);
         managerPage.refresh(true);
      } catch (Exception e) {
      }

      return managerPage;
   }

   /**
    * Slot index maps to storeNames[index + 4], so slots 2 to 4 map to t0, t1 and t2; the manager
    * page offers deletion only for slots 2 and up. The table row is cleared only after the store
    * is gone.
    */
   public static boolean deleteTheme(int index) {
      try {
         boolean deleted = deleteStore(storeNames[index + 4]);
         if (!deleted) {
            return false;
         } else {
            --themeCount;
            themes[index][1] = null;
            themes[index][2] = null;
            themes[index][3] = null;
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Accepts slots 0 to 4 and returns the slot on success. Any other result falls back to slot 0,
    * whose own result is returned. Example: a corrupt slot 3 gives -2 from parseTheme, then
    * applyTheme(0) returns 0 if the built-in theme parses. themeIndex is not changed here.
    */
   public static int applyTheme(int index) {
      if (index >= 0 && index <= 4) {
         int result = parseTheme(unpackTheme(readThemeData(index)), true);
         if (result == 1) {
            result = index;
         } else if (index != 0) {
            result = applyTheme(0);
         }

         return result;
      } else {
         return -1;
      }
   }

   /**
    * Checks run in order and the first failure sets the code: -1 for null data, no name or no
    * storage, -2 for a header that is not valid, -3 when five slots are already counted, which
    * includes the two built-in ones. Success returns the slot, 2 to 4. Any negative result shows
    * message 117, plus a detail message where one applies.
    */
   public static int installTheme(byte[] data, String name) {
      String detail = "";
      int result;
      if (data == null) {
         result = -1;
      } else if (!isValidTheme(data)) {
         detail = "，" + Messages.get(64);
         result = -2;
      } else if (getThemeCount() >= 5) {
         detail = "，" + Messages.get(59);
         result = -3;
      } else if (FontUtil.isEmpty(getThemeName(data))) {
         result = -1;
      } else if ((result = storeTheme(data, name)) == -1) {
         detail = "，" + Messages.get(319);
      }

      if (result < 0) {
         String message = Messages.get(117) + detail;
         WebClient.browser.showMessage(message);
      }

      return result;
   }

   /**
    * Uses the first slot from 2 whose name is empty. The full data needs room for itself plus
    * 20480 bytes: 30000 bytes of data need more than 50480 bytes available. The table row is
    * filled from data even when only the name was stored.
    */
   private static int storeTheme(byte[] data, String name) {
      byte slot = -1;

      try {
         if (themes == null) {
            loadThemes();
         }

         for(byte index = 2; index < themes.length; ++index) {
            if (FontUtil.isEmpty((String)themes[index][1])) {
               slot = index;
               break;
            }
         }

         if (slot == -1) {
            return slot;
         } else {
            boolean complete = true;
            boolean written = writeStore((String)themes[slot][0], data, false, 20480);
            if (!written) {
               // without room for the theme only its name is stored and it is marked incomplete
               byte[] nameBytes = FontUtil.toBytes(name);
               written = writeStore((String)themes[slot][0], nameBytes, false, 10240);
               if (!written) {
                  return -1;
               }

               complete = false;
            }

            ++themeCount;
            themes[slot][1] = getThemeName(data);
            themes[slot][2] = new byte[]{(byte)(isValidTheme(data)?1:0), (byte)(complete?1:0)};
            themes[slot][3] = getThemeIcon(data);
            return slot;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Builds the five-slot table and counts each slot whose raw data is longer than 4 bytes. It
    * runs only while themes is null, so the count is built once. Slots 0 and 1 keep a null store
    * name because they come from resources.
    */
   private static void loadThemes() {
      themes = new Object[5][4];

      for(int index = 0; index < themes.length; ++index) {
         byte[] data = readThemeData(index);
         if (index >= 2) {
            themes[index][0] = storeNames[index + 4];
         }

         if (data != null && data.length > 4) {
            // Complete means the raw stored data already starts with the header value 64700,
            // before any unpacking.
            boolean complete = FontUtil.readInt(data, 0) == 64700;
            byte[] theme = unpackTheme(data);
            // Data that cannot be unpacked still occupies its slot, shown under message 339 and
            // marked invalid.
            if (theme == null) {
               ++themeCount;
               themes[index][1] = Messages.get(339);
               themes[index][2] = new byte[]{0, (byte)(complete?1:0)};
               themes[index][3] = null;
            } else {
               ++themeCount;
               themes[index][1] = getThemeName(theme);
               themes[index][2] = new byte[]{(byte)(isValidTheme(theme)?1:0), (byte)(complete?1:0)};
               themes[index][3] = getThemeIcon(theme);
            }
         }
      }

   }

   // the first two themes are built into the application, the others live in record stores
   private static byte[] readThemeData(int index) {
      // Slots 0 and 1 are read from the resources /0.uct and /1.uct.
      if (index < 2) {
         try {
            return FontUtil.readResource(FontUtil.concat("/", index + ".uct"), Object.class);
         } catch (Exception e) {
            return null;
         }
      } else {
         return readStore(storeNames[index + 4]);
      }
   }

   // data that does not start with the theme magic number is converted first
   private static byte[] unpackTheme(byte[] data) {
      // Null data, data of 4 bytes or fewer, and data already starting with 64700 are returned
      // unchanged.
      return data != null && data.length > 4 && FontUtil.readInt(data, 0) != 64700?DeviceState.convert(FontUtil.prepareData(data)):data;
   }

   public static int getThemeCount() {
      if (themes == null) {
         // Loads the table lazily, so the first call here can cost every theme's read and parse.
         loadThemes();
      }

      return themeCount;
   }

   /**
    * Looks first in the MainApp cache under "ext:li:" plus the index. With no theme bytes, indices
    * outside 39 to 44 are loaded by name and a miss stores an empty marker so later calls skip
    * loading; theme bytes are decoded when present. The index must be 0 to 63.
    */
   public static final Image getThemeImage(int index) {
      String key = FontUtil.concat("ext:li:", String.valueOf(index));
      Image image = MainApp.getCachedImage(key);
      if (image == null) {
         if (themeImages[index] == null) {
            if (index < 39 || index > 44) {
               image = FontUtil.loadImage(String.valueOf(index));
            }

            if (image == null) {
               themeImages[index] = new byte[0];
            }
         } else if (themeImages[index].length != 0) {
            image = FontUtil.createImage(themeImages[index], themeImages[index].length);
         }

         MainApp.cacheImage(key, image);
      }

      return image;
   }

   // reads the uncompressed theme header and returns its info string
   private static final String readThemeHeader(DataInputStream input) throws IOException {
      input.readInt();
      input.readInt();
      input.readInt();
      input.readUTF();
      input.readUTF();
      String info = input.readUTF();
      int skipLength = input.readShort();
      input.skip(skipLength);
      return info;
   }

   /**
    * Colors missing from this theme are first loaded from slot 0 with full set to false, which
    * leaves themeInfo and the images untouched. Example: a count of 300 takes entries 0 to 299
    * from this theme and 300 to 380 from slot 0. Values beyond 381 are still read so the stream
    * stays aligned for the images.
    */
   private static final void readThemeColors(DataInputStream input) throws IOException {
      short count = input.readShort();
      int length = themeColors.length;
      if (count < length) {
         // colors missing from this theme keep the values of the first built-in theme
         parseTheme(readThemeData(0), false);
      }

      int[] colors = new int[length];

      for(int index = 0; index < count; ++index) {
         int value = input.readInt();
         if (index < length) {
            colors[index] = value;
         }
      }

      System.arraycopy(colors, 0, themeColors, 0, Math.min(count, length));
      MainApp.themeColor = themeColors[247];
      ItemData.linkStyle = "color:#" + Integer.toHexString(themeColors[142]) + ";";
   }

   /**
    * Each image is a presence byte, 0 or 1, then for 1 a short length and that many bytes. Any
    * other flag returns -3 and leaves themeImages as it was. Images past index 63 end the loop.
    */
   private static final int readThemeImages(DataInputStream input) throws IOException {
      byte count = input.readByte();
      int length = themeImages.length;
      byte[][] images = new byte[length][];

      for(int index = 0; index < count; ++index) {
         byte present = input.readByte();
         if (present > 1 || present < 0) {
            return -3;
         }

         if (present == 1) {
            byte[] image = new byte[input.readShort()];
            input.readFully(image);
            if (index >= length) {
               break;
            }

            images[index] = image;
         }
      }

      // The whole array is replaced, so images this theme lacks become null and getThemeImage
      // falls back to loading them by name.
      themeImages = images;
      return 1;
   }

   /**
    * Returns 1 on success, -1 for missing or invalid input, -2 for any error thrown while reading,
    * and -3 for a bad image flag; with -3 the colors have already been applied. With full false,
    * only the colors are read.
    */
   private static int parseTheme(byte[] data, boolean full) {
      if (data != null && data.length > 0 && isValidTheme(data)) {
         DataInputStream input = null;
         ByteArrayInputStream byteInput = null;
         InflateStream inflater = null;
         int result = 1;

         try {
            byteInput = new ByteArrayInputStream(data);
            input = new DataInputStream(byteInput);
            if (full) {
               themeInfo = readThemeHeader(input);
            } else {
               readThemeHeader(input);
            }

            // the rest of the theme is read through the inflater
            input = null;
            // The inflater reads on from the same byte stream right after the uncompressed header,
            // so the header must be read in full first.
            inflater = new InflateStream(byteInput);
            inflater.limit = Integer.MAX_VALUE;
            input = new DataInputStream(inflater);
            readThemeColors(input);
            if (full) {
               int imagesResult = readThemeImages(input);
               if (imagesResult == -3) {
                  result = imagesResult;
               }
            }
         } catch (Throwable e) {
            result = -2;
         } finally {
            if (input != null) {
               try {
                  input.close();
               } catch (Exception e) {
               }
            }

            if (byteInput != null) {
               try {
                  byteInput.close();
               } catch (Exception e) {
               }
            }

            if (inflater != null) {
               try {
                  inflater.close();
               } catch (Exception e) {
               }
            }

         }

         return result;
      } else {
         return -1;
      }
   }

   /**
    * Checks three big-endian ints at offsets 0, 4 and 8 against 64700, 1 and 1.
    */
   private static final boolean isValidTheme(byte[] data) {
      return FontUtil.readInt(data, 0) == 64700 && FontUtil.readInt(data, 4) == 1 && FontUtil.readInt(data, 8) == 1;
   }

   /**
    * Prefers a localized name and falls back to the first header string at offset 12; returns null
    * if both attempts fail.
    */
   private static final String getThemeName(byte[] data) {
      String name = null;

      try {
         name = getLocalizedName(data);
         if (FontUtil.isEmpty(name)) {
            name = FontUtil.readUtf(data, 12);
         }
      } catch (Exception e) {
      }

      return name;
   }

   // the third header field lists names as "<locale id>,<name>" separated by '|'
   private static String getLocalizedName(byte[] data) {
      // Skips two UTF fields by their 2-byte length prefixes. Example: lengths 5 and 3 move the
      // offset from 12 to 19 and then to 24, where the third field is read.
      int offset = 12;

      for(int field = 0; field < 2; ++field) {
         offset += FontUtil.readShort(data, offset) + 2;
      }

      String text = FontUtil.readUtf(data, offset);
      String locales = null;
      if (FontUtil.isNotEmpty(text)) {
         // The list runs from "locale-" to the next '%'. Example: "locale-16393,Sky|7,Other%"
         // gives "16393,Sky|7,Other", and the first entry's prefix matches 16393, so "Sky" is
         // returned. Without a closing '%', substring throws and getThemeName catches it.
         int start = text.indexOf("locale-");
         if (FontUtil.isNotEmpty(text) && start >= 0 && start < text.length()) {
            int end = text.indexOf("%", start);
            locales = text.substring(start + "locale-".length(), end);
         }

         String localeId;
         if (FontUtil.isNotEmpty(locales) && FontUtil.isNotEmpty(localeId = String.valueOf(16393))) {
            String[] entries = FontUtil.split(locales, "|");

            for(int index = 0; entries != null && index < entries.length; ++index) {
               int comma;
               if ((comma = entries[index].indexOf(',')) >= 0 && FontUtil.isNotEmpty(entries[index]) && entries[index].substring(0, comma).equals(localeId)) {
                  return entries[index].substring(comma + 1);
               }
            }

            return null;
         }
      }

      return null;
   }

   /**
    * Skips the three UTF header fields the same way, then copies the icon bytes that follow a
    * 2-byte length.
    */
   private static byte[] getThemeIcon(byte[] data) {
      int offset = 12;

      for(int field = 0; field < 3; ++field) {
         offset += FontUtil.readShort(data, offset) + 2;
      }

      int length = FontUtil.readShort(data, offset);
      byte[] icon = new byte[length];
      System.arraycopy(data, offset + 2, icon, 0, icon.length);
      return icon;
   }

   public static final boolean isAlternateTheme() {
      return themeIndex == 1;
   }

   /**
    * Finds key anywhere in the info string and returns the text from one character past the key up
    * to the next '%'. Example: info "bg=blue%" and key "bg" give "blue". Returns null when no info
    * is loaded or nothing matches.
    */
   public static String getThemeInfo(String key) {
      String value = null;

      try {
         int start;
         int end;
         if (FontUtil.isNotEmpty(themeInfo) && (start = themeInfo.indexOf(key)) != -1 && (end = themeInfo.indexOf("%", start)) != -1) {
            value = themeInfo.substring(start + key.length() + 1, end);
         }
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Reads the single record of store CK, storeNames[19].
    */
   public static final byte[] loadStoreCk() {
      return readStore(storeNames[19]);
   }

   /**
    * Replaces the CK store so that it holds only this data.
    */
   public static boolean saveStoreCk(byte[] data) {
      return writeStore(storeNames[19], data, true, -1);
   }
}
