/*
 * Keeps an in-memory, newest-first list of stamp package entries that mirrors the stamp history
 * table. loadPackages rebuilds the list from the database, from the constructor and from refresh,
 * and deletes expired rows as it goes; addEntry keeps list and table in step when an entry is
 * recorded. The items, context, timestamp and maxItems fields are shared with the superclass.
 */
package jp.solvolin.manga_kit.data;

import android.content.Context;
import android.database.Cursor;

import util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class TrialPackageList extends StampLoader {
	public TrialPackageList(Context context, long baseTime) {
		super(context, baseTime);
		loadPackages();
	}
	
	private void loadPackages() {
		// A fresh list is built on every call, so a refresh discards earlier contents rather than
		// merging into them.
		items = new ArrayList<StampItem>();

		//DBから取る
		StampDatabase db = StampDatabase.getInstance(context);
		
		// Expired rows are gathered here and deleted only after the cursor is closed, so the table
		// is not changed while it is being read.
		List<StampItem> deleted = new ArrayList<StampItem>();
		Cursor trialHistory = db.queryStampHistory();
		
		if (trialHistory.moveToFirst()) {
			do {
				StampItem trial = new StampItem();
				trial.id = trialHistory.getLong(trialHistory.getColumnIndex("_id"));
				trial.name = trialHistory.getString(trialHistory.getColumnIndex("package_name"));
				trial.value = trialHistory.getString(trialHistory.getColumnIndex("tag"));
				long usableTo = trialHistory.getLong(trialHistory.getColumnIndex("package_usable_to_date"));
				//preinstallのスタンプは常に有効
				if (!StampDatabase.intToBoolean(trialHistory.getInt(trialHistory.getColumnIndex("preinstall"))) && usableTo < timestamp) {
					deleted.add(trial);
				} else {
					// Prepending reverses cursor order: rows A, B, C come out as C, B, A.
					items.add(0, trial);
				}
			} while(trialHistory.moveToNext());
		}
		trialHistory.close();
		deleteItems(deleted);
	}
	
	private void deleteItems(List<StampItem> items) {
		StampDatabase db = StampDatabase.getInstance(context);
		for(StampItem item : items) {
			Logger.log("deleteItem:packageName=%s tag=%s", item.name, item.value);
			db.deleteStampHistory(item.name, item.value);
		}
	}
	
	@Override
	public void setUsableTo(long usableTo) {
		// The new value only takes effect at the next loadPackages, for example through refresh.
		this.timestamp = usableTo;
	}

	@Override
	public boolean isReady() {
		//とりあえず1個以上あるかどうかで判定
		return items != null && items.size() >= 1;
	}
	
	@Override
	public void refresh() {
		loadPackages();
		
	}

	@Override
	public List<StampItem> getItems() {
		return items;
	}

	@Override
	public void addEntry(String name, String value) {
		StampDatabase db = StampDatabase.getInstance(context);
		//あれば削除させる
		for(StampItem item : items) {
			if (item.name.equals(name) && item.value.equals(value)) {
				db.deleteStampHistory(item.name, item.value);
				items.remove(item);
				// Leaving the loop right after the removal keeps the for-each iterator from
				// continuing over a modified list, which would throw
				// ConcurrentModificationException.
				break;
			}
		}
		//最大値
		if (items.size() >= maxItems) {
			// Evicts the entry at index maxItems - 1, so after the insert the list holds at
			// most maxItems items; with a limit of 20 and 20 items, index 19 goes.
			StampItem found = items.get(maxItems - 1);
			db.deleteStampHistory(found.name, found.value);
			items.remove(found);
		}
		StampItem item = new StampItem();
		item.name = name;
		item.value = value;
		item.id = db.insertStampHistory(item.name, item.value);
		// A non-positive id is treated as a failed insert, and the entry is then left out of the
		// list.
		if (item.id > 0) {
			items.add(0, item);
		}
	}
}
