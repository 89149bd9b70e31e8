/*
 * Folds each finished transaction into the agent's statistics tables, then decides whether its
 * step profile is sent. sendProfile first adds elapsed time and an error flag to each enabled
 * per-key table (remote IP, status, login, domain, referer, multi-trace caller), then to the
 * per-service TransactionRec. Only after that does it apply the drop rules, the rejected-profile
 * rate limit and blocking detection, and pass the pack to the zip thread or the sender.
 * sendChildProfile skips all statistics and takes only the sending path. The static singletons and
 * last_reject are shared by every call.
 */
package valvadex.agent.data;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.stat.StatRemoteIPURL;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxDomain;
import valvadex.agent.stat.StatTranxLogin;
import valvadex.agent.stat.StatTranxMtCaller;
import valvadex.agent.stat.StatTranxReferer;
import valvadex.agent.stat.StatTranxStatus;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class DataProfileAgent {

	/**
	 * Time in ms of the last rejected profile let through; being static, it limits rejected
	 * profiles to one per second across all transactions.
	 */
	private static long last_reject = 0;

	/**
	 * Computed once so MessageStep steps can be matched by hash without hashing the title on every
	 * call.
	 */
	private final static int HTTP_HEADERS_HASH = HashUtil.hash("HTTP-HEADERS");

	/**
	 * Singletons fetched once at class load; each getService call below returns a counter for a
	 * key, or null, in which case that table is skipped.
	 */
	private static StatUserAgent statUserAgent = StatUserAgent.getInstance();
	private static StatRemoteIp statRemoteIp = StatRemoteIp.getInstance();
	private static StatTranx statTranx = StatTranx.getInstance();
	private static StatTranxLogin statTranxLogin = StatTranxLogin.getInstance();
	private static StatTranxDomain statTranxDomain = StatTranxDomain.getInstance();
	private static StatTranxReferer statTranxReferer = StatTranxReferer.getInstance();
	private static StatTranxMtCaller statTranxMtCaller = StatTranxMtCaller.getInstance();
	private static StatRemoteIPURL statRemoteIpURL = StatRemoteIPURL.getInstance();
	private static StatTranxStatus statTranxStatus = StatTranxStatus.getInstance();

	public static void sendProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {

		TxRecord tx = profile.transaction;

		if (ConfStat.stat_ip_enabled) {
			statRemoteIp.incRemoteIp(ctx.remoteIp);
		}

		if (ConfStat.stat_ipurl_enabled) {
			// A remote IP of 0 is taken as unknown and is not counted against any URL.
			if (ctx.remoteIp != 0) {
				TimeCount tc = statRemoteIpURL.getService(ctx.remoteIp, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					// An errorLevel of 20 or more counts as an error here and in every table
					// below.
					if (tx.errorLevel >= 20) {
						tc.error++;
					}
					tc.time += tx.elapsed;
				}
			}
		}

		if (ConfStat.stat_status_url_enabled) {
			if (ctx.status != 0) {
				TimeCount tc = statTranxStatus.getService(ctx.status, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20) {
						tc.error++;
					}
					tc.time += tx.elapsed;
				}
			}
		}

		if (ConfStat.stat_useragent_enabled) {
			statUserAgent.incUserAgent(ctx.userAgent);
		}

		if (ctx.login != null) {

			// The record keeps only the hash of the login, and the hash-to-text pair is added to
			// DataTextAgent.LOGIN.
			tx.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(tx.login, ctx.login);

			if (ConfStat.stat_login_enabled) {
				TimeCount tc = statTranxLogin.getService(tx.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20) {
						tc.error++;
					}
					tc.time += tx.elapsed;
				}
			}

		}
		if (ConfStat.stat_domain_enabled) {
			if (ctx.http_host_hash != 0) {
				TimeCount tc = statTranxDomain.getService(ctx.http_host_hash, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20) {
						tc.error++;
					}
					tc.time += tx.elapsed;
				}
			}
		}

		if (ConfStat.stat_referer_enabled) {
			if (ctx.referer != 0) {
				TimeCount tc = statTranxReferer.getService(ctx.referer, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20) {
						tc.error++;
					}
					tc.time += tx.elapsed;
				}
			}
		}
		
		if(ConfOpenMx.openmx_tx_status_enabled){
			OpenMxEng.countTxByStatus(tx);
		}

		// Every record gets this agent's multi-trace spec hash; the caller spec hash is set only
		// when the context carries a non-empty spec.
		tx.mthis_spec = ConfMTrace.mtrace_spec_hash;
		if (ctx.mcaller_spec != null && ctx.mcaller_spec.length() > 0) {
			tx.mcaller_spec = HashUtil.hash(ctx.mcaller_spec);
			DataTextAgent.MTRACE_SPEC.add(tx.mcaller_spec, ctx.mcaller_spec);
		}
		if (ConfMTrace.stat_mtrace_enabled) {
			if (ctx.mcaller_pcode != 0) {
				StatTranxMtCaller.KEY key = new StatTranxMtCaller.KEY();
				key.caller_pcode = ctx.mcaller_pcode;
				key.caller_okind = ctx.mcaller_okind;
				key.caller_spec = tx.mcaller_spec;
				// Chained assignment: the caller URL hash also goes into the record, but only when
				// mtrace stats are on and a caller pcode is present.
				key.caller_url = tx.mcaller_url = ctx.mcaller_url_hash;
				key.url = ctx.service_hash;

				TimeCount tc = statTranxMtCaller.getService(key);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20) {
						tc.error++;
					}
					tc.time += tx.elapsed;
				}
			}
		}

		// When no TransactionRec is returned, the counters and every drop rule are skipped and the
		// profile goes straight on to sending.
		TransactionRec stat = statTranx.getService(tx.service);
		if (stat != null) {
			stat.count++;
			if (tx.errorLevel >= 20) {
				stat.error++;
			}
			stat.time_sum += tx.elapsed;
			if (tx.elapsed > stat.time_max) {
				stat.time_max = tx.elapsed;
			}
			// apdex 2 counts as satisfied and 1 as tolerated; any other value adds to neither.
			switch (tx.apdex) {
			case 2:
				stat.apdex_satisfied++;
				break;
			case 1:
				stat.apdex_tolerated++;
				break;
			}
			// A time_min of 0 is treated as unset: for elapsed 0 then 40, the 0 is stored first
			// and then replaced by 40.
			if (stat.time_min == 0 || tx.elapsed < stat.time_min) {
				stat.time_min = tx.elapsed;
			}
			// The cast makes the multiplication happen in long: 50000 ms squared is 2.5e9, beyond
			// int range.
			stat.time_sqr_sum += (long) tx.elapsed * tx.elapsed;
			stat.sql_count += tx.sqlCount;
			stat.sql_time += tx.sqlTime;
			stat.sql_fetch += tx.sqlFetchCount;
			stat.sql_fetch_time += tx.sqlFetchTime;
			stat.httpc_count += tx.httpcCount;
			stat.httpc_time += tx.httpcTime;
			stat.malloc_sum += tx.malloc;
			stat.cpu_sum += tx.cpuTime;

			// With the meter flag off the statistics are kept, but the profile is counted as
			// dropped and not sent.
			if (ctx.addMeterServiceEnabled == false) {
				stat.drop_profile++;
				return;
			}

			if (rejected) {
				long now = System.currentTimeMillis();
				// For example, with last_reject at 5000, a rejected profile at 5800 returns here,
				// while one at 6000 goes on and sets last_reject to 6000.
				if (now < last_reject + 1000) {
					// 1초에 1개만 허용
					return;
				}
				last_reject = now;
			} else {
				boolean dropProfile = false;
				// Once a service has sent a profile, later ones faster than trace_basetime are
				// dropped; with a multi-trace id they must also be faster than mtrace_basetime.
				if (stat.profiled && tx.elapsed < ConfTrace.trace_basetime
						&& (ctx.mtid == 0 || tx.elapsed < ConfMTrace.mtrace_basetime)) {
					dropProfile = true;
				}
				if (ConfTrace.trace_service_background_error_only_enabled && ctx.isBackground && tx.errorLevel < 20) {
					dropProfile = true;
				}
				if (ConfTrace.trace_background_empty_profile_enabled == false && ctx.isBackground
						&& ctx.profile.hasStep() == false) {
					dropProfile = true;
				}
				if (dropProfile) {
					// With concern-error on, an error transaction is sent even when a rule above
					// marked it for dropping.
					if (ConfTrace.trace_concern_error_enabled && tx.errorLevel >= 20) {
					} else {
						stat.drop_profile++;
						return;
					}
				}
			}
			// Marks the service as profiled, which turns on the basetime rule above for its later
			// transactions.
			stat.profiled = true;

			stat.appctx = tx.appctx;
		}

		// The early returns above skip this, so a slow transaction that was dropped or
		// rate-limited is not passed to BlockingDetect.
		if (ConfThrottle.blocking_detect_enabled && tx.elapsed >= ConfThrottle.blocking_detect_time) {
			BlockingDetect.getInstance().add(ctx.service_hash, ctx.service_name, tx.endTime, tx.elapsed);
		}

		if (ConfTrace.trace_send_enabled == false) {
			return;
		}
		Step[] steps = ctx.profile.getSteps();
		// A profile whose only step is the HTTP-HEADERS message is sent with no steps unless
		// header-only profiles are enabled.
		if (!ConfTrace.trace_header_only_enabled && isSingleHttpHeaderProfile(steps)) {
			steps = new Step[0];
		}
		// Any failure while building or queueing the pack is logged and swallowed, so the caller
		// is unaffected.
		try {
			tx.step_split_count = ctx.profile.getSplitCount();
			tx.active = ctx.profileActive > 0;
			profile.setProfile(steps);
			// With zipping on, the pack is queued to ZipProfileThread instead of being sent
			// directly.
			if (ConfTrace.trace_zip_enabled) {
				ZipProfileThread.getInstance().add(profile);
			} else {
				DataPackSender.send(profile);
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}
	}

	/**
	 * True only for an array of exactly one step that is a header message; null or empty arrays
	 * give false.
	 */
	private static boolean isSingleHttpHeaderProfile(Step[] steps) {
		if (steps == null || steps.length != 1) {
			return false;
		}
		return isHttpHeaderStep(steps[0]);
	}

	private static boolean isHttpHeaderStep(Step step) {
		if (step == null) {
			return false;
		}
		// MessageStep carries the title as a hash and MessageStepX as text, so each is matched its
		// own way; other step types never match.
		if (step instanceof MessageStep) {
			return ((MessageStep) step).hash == HTTP_HEADERS_HASH;
		}
		if (step instanceof MessageStepX) {
			return "HTTP-HEADERS".equals(((MessageStepX) step).title);
		}
		return false;
	}

	/**
	 * Sends a child profile with no statistics, drop rules or rate limit; the rejected flag is not
	 * read.
	 */
	public static void sendChildProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		TxRecord tx = profile.transaction;
		if (ConfTrace.trace_send_enabled == false) {
			return;
		}
		Step[] steps = ctx.profile.getSteps();
		if (!ConfTrace.trace_header_only_enabled && isSingleHttpHeaderProfile(steps)) {
			steps = new Step[0];
		}
		try {
			tx.step_split_count = ctx.profile.getSplitCount();
			tx.active = ctx.profileActive > 0;

			profile.setProfile(steps);
			if (ConfTrace.trace_zip_enabled) {
				ZipProfileThread.getInstance().add(profile);
			} else {
				DataPackSender.send(profile);
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}
	}
}
