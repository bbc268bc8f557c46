/*
 * Keeps an in-memory map of key-value records shared among apps signed with the same certificate,
 * each of which exposes its own SharedStorageProvider. On first use, a single instance queries
 * every matching provider, this app's own first, and keeps the record with the greatest update
 * stamp for each key. Reads are answered from that map alone. setValue changes the map and then
 * writes to this app's own provider.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri

class SharedStorage(activity: Activity) {
    /**
     * setValue fills m_updated with Unix time in whole seconds, written as a decimal string.
     */
    class SharedStorageRecord {
        var m_value: String = ""
        var m_updated: String = ""
    }

    companion object staticMethods {
        val TAG = SharedStorage::class.simpleName
        @Volatile
        private var m_instance:SharedStorage? = null
        /**
         * Double-checked locking: once the instance exists, the volatile read skips the lock, and
         * the repeated check inside the lock stops two threads from each building one. The
         * activity matters only for the first construction.
         */
        private fun getInstance(activity: Activity): SharedStorage {
            val localInstance = m_instance
            if (localInstance != null) {
                return localInstance
            }

            return synchronized(SharedStorage::class) {
                if (m_instance == null){
                    m_instance =
                        SharedStorage(activity)
                }

                return m_instance as SharedStorage
            }
        }

        @JvmStatic
        fun hasKey(activity: Activity,_key: String): Boolean {
            val instance = getInstance(activity)

            return instance.m_allSharedStorageRecords.containsKey(_key)
        }

        @JvmStatic
        fun getValue(activity: Activity, _key: String): String {
            val instance = getInstance(activity)

            // A missing key and a key stored with an empty value both yield an empty string;
            // hasKey tells them apart.
            val record = instance.m_allSharedStorageRecords[_key]
            if (record != null) {
                return record.m_value
            }

            return ""
        }

        @JvmStatic
        fun setValue(activity: Activity,_key: String, _value: String){
            // This is in whole seconds, so two writes within the same second carry the same stamp.
            val timeStamp = System.currentTimeMillis() / 1000
            // adding it to the memory to avoid the startup for every call
            val record =
                SharedStorageRecord()
            record.m_value = _value
            record.m_updated = timeStamp.toString()

            // The map changes before the provider insert below. Only this app's provider is
            // written, never those of other apps.
            getInstance(activity).m_allSharedStorageRecords[_key] = record

            val cv = ContentValues()
            cv.put(SharedStorageProvider.dbFields._key, _key)
            cv.put(SharedStorageProvider.dbFields._value, _value)
            cv.put(SharedStorageProvider.dbFields._updated, timeStamp)
            activity.contentResolver.insert(SharedStorageProvider.staticFields.CONTENT_URI, cv)
        }

        private fun getAllDBRecords(activity: Activity, contentUri: Uri): MutableMap<String, SharedStorageRecord> {
            val records = mutableMapOf<String, SharedStorageRecord>()
            // A null cursor yields an empty map.
            val resultSet = activity.contentResolver.query(contentUri, null, null, null, null)
                ?: return records

            // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            resultSet.moveToFirst()
            while (!resultSet.isAfterLast) {
                val record =
                    SharedStorageRecord()
                // Columns are read by position from a query with no projection: 2 is the key, 0
                // the value and 1 the update stamp. If a key appears in two rows, the later row is
                // kept.
                val key = resultSet.getString(2)
                record.m_value = resultSet.getString(0)
                record.m_updated = resultSet.getString(1)

                records[key] = record
                resultSet.moveToNext()
            }
            resultSet.close()

            return records
        }

        private fun getSharedStorageContentProviders(activity: Activity): ArrayList<String> {
            val validContentProviders = arrayListOf<String>()
            val thisProviderAuthority = SharedStorageProvider.staticFields.AUTHORITY

            val pm = activity.packageManager

            val allApps = pm.getInstalledPackages(PackageManager.GET_PROVIDERS)

            for (app in allApps) {
                // Only packages whose signing certificates match this app's are considered.
                if (pm.checkSignatures(activity.packageName, app.packageName) != PackageManager.SIGNATURE_MATCH)
                    continue
                val providersList = app.providers ?: continue
                for (provider in providersList) {
                    if (provider == null || provider.authority == null)
                        continue

                    // The authority must contain "com.quanevo.", then anything, then the
                    // provider class name. This app's own authority is skipped here.
                    val validAuthority = Regex("""com\.quanevo\..*""" + SharedStorageProvider::class.simpleName)
                    provider.authority?.let {
                        if (it != thisProviderAuthority && validAuthority.containsMatchIn(it)) {
                            validContentProviders += SharedStorageProvider.staticFields.fullContentPathFromAuthority(it)
                        }
                    }
                }
            }

            // This app's own provider is placed first, so its record is kept in the merge when
            // stamps are equal.
            validContentProviders.add(0, SharedStorageProvider.staticFields.CONTENT_STR)

            return validContentProviders
        }
    }

    /**
     * Filled in init from all providers; after that, only setValue in this process changes it.
     */
    private var m_allSharedStorageRecords: MutableMap<String, SharedStorageRecord> = mutableMapOf()

    init {
        // merge the records of all apps using this shared storage system, keeping the most recently updated value per key
        val allContentProviders = getSharedStorageContentProviders(activity)
        for (provider in allContentProviders) {
            val resultSet = getAllDBRecords(activity, Uri.parse(provider))

            for ((key,value) in resultSet) {
                if (!m_allSharedStorageRecords.containsKey(key))
                    m_allSharedStorageRecords[key] = value
                else if (m_allSharedStorageRecords[key]?.let { it.m_updated < value.m_updated } == true)
                    m_allSharedStorageRecords[key] = value
            }
        }
    }
}
