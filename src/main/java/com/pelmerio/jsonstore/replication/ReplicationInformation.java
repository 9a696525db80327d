/*
 * Records replication history as an info entry: the time of the last run, the five most recent
 * successes that moved data and the five most recent failures. Each add method updates the last
 * run, appends to one list and then calls save(). The data round-trips through JSON under the keys
 * lastRun, successes and failures. The entry classes are inner classes, so they are created
 * against an enclosing instance.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.iterators.IteratorWrapper;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.AbstractLogService;
import com.pelmerio.commons.sysinfo.InfoEntry;
import com.pelmerio.commons.sysinfo.impl.InfoEntryImpl;
import com.pelmerio.commons.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReplicationInformation extends InfoEntryImpl {

	/**
	 * Cap on each list; adding a sixth entry removes the oldest one at index 0.
	 */
	public static final int LIST_SIZE = 5;
	
	public static String formatTs(long timestamp) {
		// Casts the value from AbstractLogService.LOG_DATE to SimpleDateFormat and formats the
		// timestamp with it.
		return ((SimpleDateFormat)AbstractLogService.LOG_DATE.get()).format(new Date(timestamp));
	}
	
	/**
	 * Shown only when the timestamp is positive; the enclosing class sets the timestamp directly
	 * when it records a success or an error.
	 */
	public class LastRun extends InfoEntryImpl {
		private long timestamp;
		
		public LastRun() {
		}
		
		@Override
		public boolean isEnabled() {
			if(timestamp>0) {
				return true;
			}
			return false;
		}

		@Override
		public String getTitle() {
			return "Last Run";
		}
		@Override
		public String getValue() {
			if(timestamp>0) {
				return formatTs(timestamp);
			}
			return null;
		}
		public long getTimestamp() {
			return timestamp;
		}
		
		@Override
		public void fromJson(JsonObject o) {
			if(o!=null) {
				timestamp = o.getLong("timestamp");
			}
		}

		@Override
		public JsonObject toJson() {
			JsonObject o = new JsonObject();
			o.put("timestamp", timestamp);
			return o;
		}
	}
	
	/**
	 * Plain record whose fields Successes.fromJson fills directly when loading.
	 */
	public class Success {
		private long timestamp;
		private String description;
		private int pulled;
		private int pushed;
		
		public Success() {
		}
		public Success(long timestamp, String description, int pulled, int pushed) {
			this.timestamp = timestamp;
			this.description = description;
			this.pulled = pulled;
			this.pushed = pushed;
		}
		
		public long getTimestamp() {
			return timestamp;
		}
		public String getDescription() {
			return description;
		}
		public int getPulled() {
			return pulled;
		}
		public int getPushed() {
			return pushed;
		}
		
		public String toString() {
			return StringUtil.format("{0} {1}: {2} pulled, {3} pushed", formatTs(timestamp),description, pulled, pushed);
		}
	}
	
	public class Successes extends InfoEntryImpl {
		private List<Success> list = new ArrayList<Success>();

		@Override
		public boolean isEnabled() {
			return !list.isEmpty();
		}
	
		@Override
		public String getTitle() {
			return "Successes";
		}
		@Override
		public Iterator<String> getValues() {
			// Presents each stored entry as its toString line, oldest first.
			return new IteratorWrapper<String>(list.iterator()) {
				@Override
				protected String wrap(Object o) {
					return ((Success)o).toString();
				}
			};
		}
		
		public void add(Success o) {
			list.add(o);
			if(list.size()>LIST_SIZE) {
				list.remove(0);
			}
		}
		public List<Success> getList() {
			return list;
		}
		
		@Override
		public void fromJson(JsonObject o) {
			// Appends to the current list without clearing or trimming it, so loading twice
			// duplicates entries, and a stored array longer than LIST_SIZE is kept whole until the
			// next add removes one.
			if(o==null) return;
			JsonArray a = o.getArray("list");
			if(a!=null) {
				for(int i=0;i<a.size();i++) {
					JsonObject e = a.getObject(i);
					Success suc = new Success();
					suc.timestamp = e.getLong("timestamp");
					suc.description = e.getString("description");
					suc.pulled = e.getInt("pulled");
					suc.pushed = e.getInt("pushed");
					list.add(suc);
				}
			}
		}
		
		@Override
		public JsonObject toJson() {
			JsonObject o  = new JsonObject();
			if(list!=null) {
				JsonArray a = new JsonArray();
				for(int i=0;i<list.size();i++) {
					Success suc = list.get(i);
					JsonObject e = new JsonObject();
					e.putLong("timestamp", suc.timestamp);
					e.putString("description",suc.description);
					e.putInt("pulled",suc.pulled);
					e.putInt("pushed",suc.pushed);
					a.add(e);
				}
				o.put("list", a);
			}
			return o;
		}
	}
	
	/**
	 * Plain record whose fields Failures.fromJson fills directly when loading.
	 */
	public class Failure {
		private long timestamp;
		private String description;
		private String error;
		
		public Failure() {
		}
		public Failure(long timestamp, String description, String error) {
			this.timestamp = timestamp;
			this.description = description;
			this.error = error;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public String getDescription() {
			return description;
		}
		public String getError() {
			return error;
		}
		
		@Override
		public String toString() {
			return StringUtil.format("{0} {1}: Error {2}", formatTs(timestamp),description,error);
		}
	}
	
	public class Failures extends InfoEntryImpl {
		private List<Failure> list = new ArrayList<Failure>();

		@Override
		public boolean isEnabled() {
			return !list.isEmpty();
		}

		@Override
		public String getTitle() {
			return "Failures";
		}
		@Override
		public Iterator<String> getValues() {
			return new IteratorWrapper<String>(list.iterator()) {
				@Override
				protected String wrap(Object o) {
					return ((Failure)o).toString();
				}
			};
		}
		
		public void add(Failure o) {
			list.add(o);
			if(list.size()>LIST_SIZE) {
				list.remove(0);
			}
		}
		public List<Failure> getList() {
			return list;
		}
		
		@Override
		public void fromJson(JsonObject o) {
			// Like Successes.fromJson, this appends without clearing or trimming to LIST_SIZE.
			if(o==null) return;
			JsonArray a = o.getArray("list");
			if(a!=null) {
				for(int i=0;i<a.size();i++) {
					JsonObject e = a.getObject(i);
					Failure fai = new Failure();
					fai.timestamp = e.getLong("timestamp");
					fai.description = e.getString("description");
					fai.error = e.getString("error");
					list.add(fai);
				}
			}
		}
		
		@Override
		public JsonObject toJson() {
			JsonObject o  = new JsonObject();
			if(list!=null) {
				JsonArray a = new JsonArray();
				for(int i=0;i<list.size();i++) {
					Failure fai = list.get(i);
					JsonObject e = new JsonObject();
					e.putLong("timestamp", fai.timestamp);
					e.putString("description",fai.description);
					e.putString("error",fai.error);
					a.add(e);
				}
				o.put("list", a);
			}
			return o;
		}
	}

	
	private LastRun lastRun = new LastRun();
	private Successes successes = new Successes();
	private Failures failures = new Failures();

	public LastRun getLastRun() {
		return lastRun;
	}
	public void setLastRun(LastRun lastRun) {
		this.lastRun = lastRun;
	}

	public Successes getSuccesses() {
		return successes;
	}
	public void setSuccesses(Successes sucesses) {
		this.successes = sucesses;
	}
	
	public Failures getFailures() {
		return failures;
	}
	public void setFailures(Failures failures) {
		this.failures = failures;
	}

	
	@Override
	public String getTitle() {
		return "Replication";
	}
	@Override
	public Iterator<InfoEntry> entries() {
		List<InfoEntry> e = new ArrayList<InfoEntry>();
		e.add(lastRun);
		e.add(successes);
		e.add(failures);
		return e.iterator();
	}

	
	@Override
	public boolean isEnabled() {
		// The entry is shown as soon as any one of its three parts has data.
		if(lastRun.isEnabled() || successes.isEnabled() || failures.isEnabled()) {
			return true;
		}
		return false;
	}

	
	public void addReplicationSuccess(String description, ReplicationChanges result) {
		// The last run is always updated, but a success entry is added only when something moved.
		// Example: pulled 0 and pushed 0 update only the last run, while pulled 2 and pushed 1 add
		// an entry shown as "... 2 pulled, 1 pushed".
		lastRun.timestamp = result.getTimestamp();
		int count = result.getPulled()+result.getPushed();
		if(count>0) {
			Success o = new Success(result.getTimestamp(),description, result.getPulled(), result.getPushed());
			successes.add(o);
		}
		this.save();
	}
	public void addReplicationError(String description, String error) {
		// Failures are dated with the current time, because no result timestamp is available.
		long now = System.currentTimeMillis();
		lastRun.timestamp = now;
		Failure o = new Failure(now,description,error);
		failures.add(o);
		this.save();
	}
	
	@Override
	public void fromJson(JsonObject o) {
		if(o!=null) {
			// Each child returns without change when it is handed null.
			lastRun.fromJson( o.getObject("lastRun") );
			successes.fromJson( o.getObject("successes") );
			failures.fromJson( o.getObject("failures") );
		}
	}

	@Override
	public JsonObject toJson() {
		// Uses the same keys that fromJson reads, so the output can be loaded back.
		JsonObject o = new JsonObject();
		o.put("lastRun", lastRun.toJson());
		o.put("successes", successes.toJson());
		o.put("failures", failures.toJson());
		return o;
	}
}
