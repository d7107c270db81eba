/*
 * Moves requests between alternate hosts of a registered group when failures are reported, and
 * keeps each switch in a properties file so it survives restarts. register must run first: it
 * builds one DomainCycle per group, maps every host to its group and position, and starts a cycle
 * on any non-primary host that still has an unexpired entry in the file. report counts failures
 * only on the host a cycle is currently using; reaching the threshold switches the cycle, saves an
 * expiry time and notifies the listener. lookup then rewrites URLs to the current host. Without a
 * check API, the primary comes back at the first lookup after expiry; with one, a main-thread task
 * probes it.
 */
package com.mivaria.operate.support.network.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Prediction;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkProperties;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DomainRecovery {

	/**
	 * reportHttp counts any status at or above this, e.g. 404 or 500 but not 302.
	 */
	public static final int httpErrorThreshold = 400;
	/**
	 * reportIOException's condition accepts every code, so this value only appears in the log.
	 */
	public static final int ioErrorCode = 460;
	/**
	 * reportWebView counts codes in the inclusive range from this value to webViewErrorMax.
	 */
	public static final int webViewErrorMin = - 12;
	public static final int webViewErrorMax = - 1;

	/**
	 * Fair lock held around every read and write of the record's properties and its file.
	 */
	public final ReentrantLock lock = new ReentrantLock(true);
	/**
	 * Restore tasks are posted here, so checks start on the main thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public DomainCycle[] cycles;
	public RecoveryRecord record;
	public Listener listener;
	public static final String recordFileName = "recovery_record.properties";
	/**
	 * A host listed in more than one group keeps only the last Index put for it.
	 */
	public final Map<String, Index> indexes = new ConcurrentHashMap<>();

	/**
	 * Returns url unchanged when not registered, when no host can be extracted, when the host is
	 * unknown or when it already is the cycle's current host.
	 */
	public String lookup(String url) {
		if (isNotReady()) {
			AlLog.v("[DomainRecovery] Domain Recovery not ready\n");
			return url;
		}
		String host = extractHost(url);
		if (host == null) {
			AlLog.v("[DomainRecovery] unable to get host in url '%s'\n", url);
			return url;
		}

		Index index = findIndex(host);
		if (index != null) {
			DomainCycle domainCycle = cycles[index.cycleIndex];
			Domain current = domainCycle.getCurrentDomain();
			// shouldRestore resets the cycle to the primary as a side effect. The removed record
			// key is therefore the failover host read just before.
			if (domainCycle.shouldRestore()) {
				record.remove(current.host);
				AlLog.v("[DomainRecovery] restore domain directly: %s(%s)\n", current.host, url);
			}
			// Read again because shouldRestore may have moved the cycle back to index 0.
			String next = domainCycle.getCurrentDomain().host;
			if (!next.equals(host)) {
				String newUrl = url.replace(host, next);
				AlLog.v("[DomainRecovery] lookup url '%s', and get '%s'\n", url, newUrl);
				return newUrl;
			}
		}
		return url;
	}

	public void register(String[][] domainGroups, String[] checkForPrimaryUseCases,
			String cacheDir, Listener listener) {
		this.listener = listener;
		File file = new File(cacheDir, recordFileName);
		// Makes sure the file exists so RecoveryRecord can load it; otherwise the record stays
		// unloaded and persists nothing.
		SdkFileIO.touchIfNeed(file);
		// record must be set before any DomainCycle is built, since the DomainCycle constructor
		// can call record.saveExpiry.
		this.record = new RecoveryRecord(file.getAbsolutePath());
		int iSize = domainGroups.length;
		this.cycles = new DomainCycle[iSize];
		// Expired entries are dropped from the file here, so only live failovers move a cycle off
		// its primary.
		Map<String, Long> entries = this.record.getActiveEntries();
		for (int i = 0; i < iSize; i++) {
			String[] domains = domainGroups[i];
			String checkUseCase = checkForPrimaryUseCases.length > i? checkForPrimaryUseCases[i] : null;
			this.cycles[i] = new DomainCycle(domains, checkUseCase, entries);
			int jSize = domains.length;
			for (int j = 0; j < jSize; j++) {
				this.indexes.put(domains[j], new Index(i , j));
			}
		}
		AlLog.v("[DomainRecovery] domain registered: %s\n", indexes);
	}

	/**
	 * Http 响应错误回调
	 * @param url 交易URL
	 * @param statusCode Http 响应码
	 */
	public void reportHttp(String url, final int statusCode) {
		report(url, statusCode, new Prediction<Integer>() {
			@Override public boolean test(Integer status) {
				return status >= httpErrorThreshold;
			}
		});
	}

	/**
	 * IOException 回调
	 * @param url 交易URL
	 */
	public void reportIOException(String url) {
		report(url, ioErrorCode, new Prediction<Integer>() {
			@Override public boolean test(Integer statusCode) {
				return true;
			}
		});
	}

	/**
	 * WebView 错误回调
	 * @param url 交易URL
	 * @param errorCode WebView错误码
	 */
	public void reportWebView(String url, int errorCode) {
		report(url, errorCode, new Prediction<Integer>() {
			@Override public boolean test(Integer status) {
				return status >= webViewErrorMin && status <= webViewErrorMax;
			}
		});
	}

	public final void report(String url, final int errorCode, Prediction<Integer> condition) {
		if (isNotReady()) {
			AlLog.v("[DomainRecovery] Domain Recovery not ready\n");
			return;
		}
		if (Device.noAvailableNetwork()) {
			AlLog.v("[DomainRecovery] No available net work\n");
			return;
		}

		String host = extractHost(url);
		// Dropped silently if the host is unparseable or the status is not a failure for this
		// report type.
		if (host != null && condition.test(errorCode)) {
			Index index = findIndex(host);
			if (index != null) {
				DomainCycle domainCycle = cycles[index.cycleIndex];
				int currentIndex = domainCycle.usingIndex;
				// Failures on a host the cycle already left, for example from requests still in
				// flight, must not count against the new host.
				if (currentIndex != index.domainIndex) {
					AlLog.v("[DomainRecovery] domain '%s' not using now, so ignore reporting\n",
					        url);
					return;
				}
				Domain current = domainCycle.getDomain(index.domainIndex);
				// Counts are not reset on success, only on a switch, so the third counted failure
				// since the last switch triggers it.
				current.recordBroken();
				AlLog.v("[DomainRecovery] report url: %s(%s), %d\n", url, host, errorCode);
				if (current.isBroken()) {
					Domain nextDomain = domainCycle.switchToNext();
					listener.onHostChanged(host, nextDomain.host);
				}
			}
		}
	}

	public String extractHost(String url) {
		try {
			// The "http" test already covers "https".
			if (url.startsWith("http") || url.startsWith("https")) {
				URL u = new URL(url);
				return u.getHost();
			} else {
				// A non-URL string with a dot is taken as a bare host, e.g. "api.example.com";
				// "localhost" gives null. A null url throws inside the try and also gives null.
				return url.contains(".")? url : null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public Index findIndex(String host) {
		return indexes.get(host);
	}

	public final boolean isNotReady() {
		// Both fields are set only by register.
		return cycles == null || record == null;
	}

	public static ReentrantLock getLock(DomainRecovery instance) {
		return instance.lock;
	}

	public static Listener getListener(DomainRecovery instance) {
		return instance.listener;
	}

	public static Handler getHandler(DomainRecovery instance) {
		return instance.handler;
	}

	public interface Listener {

		void onDnsChanged(String primaryHost);

		/**
		 * Called from report after a threshold-triggered switch, with the failing host and its
		 * replacement.
		 */
		void onHostChanged(String oldHost, String newHost);

	}

	/**
	 * Locates a host: cycleIndex picks the group in cycles, domainIndex its position in that
	 * group.
	 */
	public static class Index {

		public int cycleIndex;
		public int domainIndex;

		public Index(int cycleIndex, int domainIndex) {
			this.cycleIndex = cycleIndex;
			this.domainIndex = domainIndex;
		}

		@Override public String toString() {
			return "Index{" + "i=" + cycleIndex + ", j=" + domainIndex + '}';
		}
	}

	public static class Domain {

		public static final int DEFAULT_THRESHOLD = 3;

		public final String host;
		public final int threshold;
		public int brokenCount;

		public Domain(String host) {
			this.host = host;
			this.threshold = DEFAULT_THRESHOLD;
			this.brokenCount = 0;
		}

		public void recordBroken() {
			// Increments before printing, so the printed value is the new count.
			System.out.printf("Domain broken: %s, %d\n", host, ++ brokenCount);
		}

		public boolean isBroken() {
			return brokenCount >= threshold;
		}

		public void resetCount() {
			this.brokenCount = 0;
		}

		@Override public String toString() {
			return '[' + host + ", bkThreshold=" + threshold + ", bkCount=" + brokenCount + ']';
		}
	}

	/**
	 * Hosts of one group in order, with index 0 as the primary. restoreAt equal to Long.MAX_VALUE
	 * means no restore is pending.
	 */
	public class DomainCycle {

		public final Domain[] domains;
		public int usingIndex = 0;
		public long restoreAt = Long.MAX_VALUE;
		public Runnable restoreTask;
		public final String checkApi;

		public DomainCycle(String[] domains, String checkApi, Map<String, Long> brokenMap) {
			int size = domains.length;
			this.domains = new Domain[size];
			this.checkApi = checkApi;
			for (int i = 0; i < size; i++) {
				String host = domains[i];
				this.domains[i] = new Domain(host);
				// The primary never gets a persisted entry, so it is skipped.
				if (i == 0) {
					continue;
				}
				if (brokenMap.containsKey(host)) {
					// If several hosts have entries, the last one wins, and its scheduleRestore
					// cancels earlier tasks.
					usingIndex = i;
					Long time = brokenMap.get(host);
					if (time != null) {
						restoreAt = time;
						// Delay is the time remaining until the saved expiry; scheduleRestore
						// reads usingIndex, so it must be set first.
						scheduleRestore(time - System.currentTimeMillis());
					} else {
						long restoreMs = NetworkContext.restoreMs();
						restoreAt = System.currentTimeMillis() + restoreMs;
						scheduleRestore(restoreMs);
						record.saveExpiry(host, restoreAt);
					}
				}
			}
		}

		@Override public String toString() {
			return "DomainCycle{" +
			       "domains=" + Arrays.toString(domains) +
			       ", usingIndex=" + usingIndex +
			       ", restoreAt=" + restoreAt +
			       '}';
		}

		public Domain getCurrentDomain() {
			return domains[usingIndex];
		}

		public Domain getDomain(int index) {
			return domains[index];
		}

		public boolean shouldRestore() {
			// Only cycles without a check API restore here; cycles with one wait for their probe.
			// Long.MAX_VALUE never passes.
			if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(checkApi)) {
				resetState();
				return true;
			}
			return false;
		}

		public Domain switchToNext() {
			Domain current = domains[usingIndex];
			current.resetCount();
			// Wraps around: with three hosts, index 2 moves to 0, the primary.
			Domain next = domains[usingIndex = ((usingIndex + 1) % domains.length)];
			long restoreMs = NetworkContext.restoreMs();
			restoreAt = System.currentTimeMillis() + restoreMs;
			// Moves the file entry from the old host to the new one with the new expiry.
			// scheduleRestore below does nothing when the new index is 0.
			record.replace(current.host, next.host, restoreAt);
			scheduleRestore(restoreMs);
			AlLog.v("[DomainRecovery] domain changed '%s' -> '%s'\n", current.host, next.host);
			// HTTP-DNS is rotated when wrapping back to the primary, or when the dnsService
			// reports it enabled for the host being left.
			if (usingIndex == 0) {
				AlLog.v("[DomainRecovery] back to primary domain(%s) and enable HTTP-DNS\n", current.host);
				notifyDnsChanged(current.host, next.host);
			} else if (NetworkContext.dnsService().isHostEnabled(current.host)) {
				AlLog.v("[DomainRecovery] change to other domain(%s) and enable HTTP-DNS\n", next.host);
				notifyDnsChanged(current.host, next.host);
			} else {
				AlLog.v("[DomainRecovery] change to other domain(%s)\n", next.host);
			}
			return next;
		}

		/**
		 * Leaves broken counts and the persisted record untouched.
		 */
		public final void resetState() {
			usingIndex = 0;
			restoreAt = Long.MAX_VALUE;
			if (restoreTask != null) {
				getHandler(DomainRecovery.this).removeCallbacks(restoreTask);
				restoreTask = null;
			}
		}

		public void scheduleRestore(long delayMs) {
			// No task without a check API, or while already on the primary.
			if (TextUtils.isEmpty(checkApi) || usingIndex == 0) return;
			AlLog.v(
					"[DomainRecovery] restore domain automatically after %d, " +
					"checkApi: %s, usingY: %d\n",
			        delayMs, checkApi, usingIndex
			);
			// Only one task per cycle is kept pending.
			if (restoreTask != null) {
				getHandler(DomainRecovery.this).removeCallbacks(restoreTask);
			}
			restoreTask = new Runnable() {
				@Override public void run() {
					// Captured before the check so the log shows which host was left.
					final String current = getCurrentDomain().host;
					AlLog.v("[DomainRecovery] check primary domain use %s\n", checkApi);
					Request.get().api(checkApi).recoverable(false).execute(new AlListener<Response>() {
						@Override public void onFinished(AlResult<Response> result) {
							if (result.success()) {
								reset(DomainCycle.this);
								AlLog.v("[DomainRecovery] restored '%s'->'%s' after check",
								        current, getCurrentDomain().host);
							} else {
								// On failure a new expiry is saved and the probe is rescheduled,
								// so it repeats every restoreMs until a check succeeds.
								extendRestore();
							}
						}
					});
				}

				public final void extendRestore() {
					String host = getCurrentDomain().host;
					long restoreMs = NetworkContext.restoreMs();
					restoreAt = System.currentTimeMillis() + restoreMs;
					record.saveExpiry(host, restoreAt);
					AlLog.v("[DomainRecovery] extend domain %s to %s\n", host, restoreAt);
					scheduleRestore(restoreMs);
				}
			};
			getHandler(DomainRecovery.this).postDelayed(restoreTask, delayMs);
		}

		public String getCheckApi(DomainCycle dc) {
			return dc.checkApi;
		}

		public void reset(DomainCycle dc) {
			dc.resetState();
		}

		public final void notifyDnsChanged(String oldDomain, String newDomain) {
			// Rotates the DNS service first, then passes only the new host to the listener.
			NetworkContext.dnsService().doRotate(oldDomain, newDomain);
			DomainRecovery.getListener(DomainRecovery.this).onDnsChanged(newDomain);
		}
	}

	/**
	 * Maps each host to its expiry in epoch milliseconds, stored as a decimal string. If the file
	 * was not accessible, properties stays null and every method does nothing or returns an empty
	 * map.
	 */
	public class RecoveryRecord {

		public final String path;
		public Properties properties;

		public RecoveryRecord(String path) {
			this.path = path;
			File file = new File(path);
			if (SdkFileIO.accessible(file)) {
				DomainRecovery.getLock(DomainRecovery.this).lock();
				properties = SdkProperties.load(file);
				DomainRecovery.getLock(DomainRecovery.this).unlock();
			}
		}

		public void remove(Object key) {
			DomainRecovery.getLock(DomainRecovery.this).lock();
			try {
				if (isLoaded()) {
					properties.remove(key);
					SdkProperties.store(new File(path), properties);
				}
			} finally {
				DomainRecovery.getLock(DomainRecovery.this).unlock();
			}
		}

		public Map<String, Long> getActiveEntries() {
			getLock(DomainRecovery.this).lock();
			try {
				if (!isLoaded()) {
					return new ConcurrentHashMap<>();
				}
				Map<String, Long> result = new ConcurrentHashMap<>();
				// Iterates over a copy of the keys because expired ones are removed inside the
				// loop; the file is rewritten after each removal.
				for (Object k : new ArrayList<>(properties.keySet())) {
					String v = (String) properties.get(k);
					if (v != null) {
						// A value that AlText.toLong turns into the default 0 counts as expired.
						long time = AlText.toLong(v, 0L);
						if (time < System.currentTimeMillis()) {
							properties.remove(k);
							SdkProperties.store(new File(path), properties);
						} else {
							result.put((String) k, time);
						}
					}
				}
				return result;
			} finally {
				DomainRecovery.getLock(DomainRecovery.this).unlock();
			}
		}

		public void replace(String oldHost, String newHost, long time) {
			getLock(DomainRecovery.this).lock();
			try {
				if (isLoaded()) {
					properties.remove(oldHost);
					properties.put(newHost, String.valueOf(time));
					SdkProperties.store(new File(path), properties);
				}
			} finally {
				DomainRecovery.getLock(DomainRecovery.this).unlock();
			}
		}

		public void saveExpiry(String host, long time) {
			getLock(DomainRecovery.this).lock();
			try {
				if (isLoaded()) {
					properties.put(host, String.valueOf(time));
					SdkProperties.store(new File(path), properties);
				}
			} finally {
				DomainRecovery.getLock(DomainRecovery.this).unlock();
			}
		}

		public final boolean isLoaded() {
			return this.properties != null;
		}
	}
}
