/*
 * Sends app analytics to Google Analytics, the Teltevik analytics backend and Airbreak, doing the
 * work on one background looper thread. forceInit must run first: it creates sThread, and every
 * report method except isInitialized and reportNewSession posts to it, so tasks run one at a time
 * in the order they were posted. Each posted NonThrowingRunnable builds an EventProperties map and
 * hands it to the sinks. Sending depends on TeltevikPrivateConfig verbosity thresholds, where an
 * event passes when the configured ordinal is at or below the event's ordinal. Statistical timing
 * samples are averaged in two static maps that only the worker thread touches.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.util.Pair;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class AnalyticsReporter {
	private static final String TAG = "AnalyticsReporter";
	/**
	 * Null until forceInit runs. Because a single looper runs every posted task, events reach the
	 * sinks in the order they were posted, and the static maps below need no locking.
	 */
	private static LooperThreadWithHandler sThread;
	
	/**
	 * Keyed by category + name. The value holds (sample count, (sum of measured times in ms, sum
	 * of integer label values)). Pair is immutable, so each update puts a new pair into the map.
	 */
	private static Map<String, Pair<Integer, Pair<Long, Integer>>> sStatisticalEvents = new HashMap<String, Pair<Integer, Pair<Long, Integer>>>();
	/**
	 * Time of the last flush for each key. It is overwritten on a flush but never removed, so the
	 * next interval is measured from that flush and not from the first sample afterwards.
	 */
	private static Map<String, Long> sStatisticalEventsLastReportTime = new HashMap<String, Long>();
	
	/**
	 * Must run before any report method, because they all post to sThread, which is null until
	 * here. Google Analytics is initialised first and outside a try, so an exception there
	 * propagates and sThread is never created. The Teltevik and Airbreak setups each have their own
	 * try so that one failing does not stop the other.
	 */
	public static void forceInit(Context context) {
		GoogleAnalyticsReporter.forceInit(context);
		sThread = new LooperThreadWithHandler("TeltevikAnalyticsThread");
		sThread.start();
		try {
			TeltevikAnalyticsReporter.initialize(context);
		} catch (Throwable e) {
			Log.eToGaOnly(true, TAG, "Caught exception while initializing Teltevik analytics", e);
		}
		try {
			AirbreakReporter.forceInit(context);
		} catch (Throwable e) {
			Log.eToGaOnly(true, TAG, "Caught exception while initializing Airbreak", e);
		}
	}

	/**
	 * Returns true only when the Google Analytics, Teltevik and Airbreak reporters all say they
	 * are initialised. reportError uses this only to log a warning.
	 */
	public static boolean isInitialized() {
		if (GoogleAnalyticsReporter.isInitialized() && TeltevikAnalyticsReporter.isInitialized() && AirbreakReporter.isInit()) {
			return true;
		}
		return false;
	}

	/**
	 * Only Google Analytics and the Teltevik backend have sessions. Airbreak is not told about
	 * them.
	 */
	public static void reportNewSession() {
		GoogleAnalyticsReporter.reportNewSession();
		TeltevikAnalyticsReporter.startNewSession();
	}

	/**
	 * Measures elapsed milliseconds only when the Google Analytics or the Teltevik timing
	 * threshold admits this verbosity, so filtered calls never read the clock. startTime must come
	 * from System.currentTimeMillis for the difference to make sense.
	 */
	public static void ReportTiming(final Verbosity verbosity, final long startTime, final String category, final String name, final String labelValueString,	final String tag, final String labelName) {
		if ((TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <= verbosity.ordinal()) ||
				(TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal())) {
			final long measuredTime = System.currentTimeMillis() - startTime;
			ReportTimingNoCalc(verbosity, measuredTime, category, name, labelValueString, tag, labelName);
		}
	}

	/**
	 * Repeats the threshold check because callers may pass an already measured duration here
	 * directly. The duration is fixed on the calling thread, but the timestamp below is taken when
	 * the worker runs the task.
	 */
	public static void ReportTimingNoCalc(final Verbosity verbosity, final long measuredTime, final String category, final String name, final String labelValueString,	final String tag, final String labelName) {
		if ((TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <= verbosity.ordinal()) ||
				(TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal())) {
			sThread.handler().post(new NonThrowingRunnable(TAG, "reportTiming", "category: " + category) {
				@Override
				public void innerRun() {
					Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// Statistical samples are aggregated and their averages reported once per interval
					if (verbosity == Verbosity.Statistical) {
						// Statistical samples need an integer label. A label that does not parse
						// is logged and the sample is dropped before it is counted, and the Log.v
						// line is skipped too.
						int labelValue = 0;						
						try {
							labelValue = Integer.parseInt(labelValueString);
						} catch (NumberFormatException numberFormatException) {
							Log.e(true, TAG, "Number format exception on statistical timing event. Category: " + category + " Name: " + name + " Label: " + labelValueString, numberFormatException);
							return;
						}
						String key = category + name;
						Pair<Integer, Pair<Long, Integer>> sums = sStatisticalEvents.get(key);
						if (sums == null) {
							Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(0L, 0);
							sums = new Pair<Integer, Pair<Long, Integer>>(0, newSumValues);
							sStatisticalEvents.put(key, sums);
						}
						// Adds the sample to the running sums. Example: stored (2, (300, 10)) plus
						// a 150 ms sample with label 5 gives count 3, timeSum 450 and valueSum 15.
						int numberOfSamples = sums.first;
						numberOfSamples++;
						Pair<Long, Integer> sumValues = sums.second;
						long timeSum = sumValues.first + measuredTime;
						int valueSum = sumValues.second + labelValue;
						Long lastReportTime = sStatisticalEventsLastReportTime.get(key);
						long now = System.currentTimeMillis();
						// The first sample for a key starts its clock at now. Its delta is then 0,
						// so with a non-negative interval that sample is only stored, not
						// reported.
						if (lastReportTime == null) {
							lastReportTime = now;
							sStatisticalEventsLastReportTime.put(key, now);
						}						
						long reportTimeDelta = now - lastReportTime;
						// Flushes when strictly more than statisticalEventsInterval ms have passed
						// since the last flush. The averages use integer division and include the
						// current sample: 450/3 = 150 ms and 15/3 = 5.
						if (reportTimeDelta > TeltevikPrivateConfig.getInstance().statisticalEventsInterval) {
							GoogleAnalyticsReporter.ReportTiming(verbosity, (timeSum/numberOfSamples), category, name, String.valueOf((valueSum /numberOfSamples)));
							if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()) {
								EventProperties props = new EventProperties();
								props.put("category", category);
								props.put("name", name);
								props.put("label", (valueSum /numberOfSamples));
								TeltevikAnalyticsReporter.timing((timeSum/numberOfSamples), props, timestamp);
							}
							// Resets the clock and drops the sums, so the next sample for this key
							// starts a fresh count.
							sStatisticalEventsLastReportTime.put(key, now);
							sStatisticalEvents.remove(key);
						} else {
							Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(timeSum, valueSum);
							Pair<Integer, Pair<Long, Integer>> newSums = new Pair<Integer, Pair<Long,Integer>>(numberOfSamples, newSumValues);
							sStatisticalEvents.put(key, newSums);
						}
					} else {
						// Non-statistical timings are forwarded straight away with the raw label
						// string. Only the Teltevik send depends on timingEventsVerbosity here.
						GoogleAnalyticsReporter.ReportTiming(verbosity, measuredTime, category, name, labelValueString);				
						if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()) {
							EventProperties props = new EventProperties();
							props.put("category", category);
							props.put("name", name);
							props.put("label", labelValueString);
							TeltevikAnalyticsReporter.timing(measuredTime, props, timestamp);
						}
					}
					Log.v(tag, category + " -- " + name + " time: " + measuredTime + " " + labelName + ": " + labelValueString);
				}
			});
		}
	}
	
	/**
	 * The constant names are sent as the "action" value through toString(), so renaming a constant
	 * changes the reported data.
	 */
	public enum PhrasesEventAction {
		suggested,
		tapped,
		selected,
		sent,
		switched,
		backspaceDelete,
		popupDelete,
		displayInfo
	}

	/**
	 * Drops the event on the calling thread unless analyticsEventsVerbosity admits Info. The
	 * timestamp is captured before posting, so it records the call time.
	 */
	public static void reportPhrasesEvent(final PhrasesEventAction action, final UUID messageId, final Phrase phrase, final IconData[] icons, final boolean wasUnlocked, final IconData previousIcon, final boolean fromButton, final boolean isFromGenious, final String tabName, final int tabNumber, final String FamilyName, final int familyNumber, final int pageNumber,
			final int position, final int outOf, final int row, final int column, final int numRows, final int numColumns) {
		
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
			return;
		}
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPhrasesEvent", "action: " + action) {
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				
				// displayInfo events never carry msgid. Other actions carry it unless
				// doNotSendMessageIdInAnalytics is set.
				if (action != PhrasesEventAction.displayInfo) {
					if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
						props.put("msgid", messageId);
					}
				}
				
				props.put("category", "Phrases");
				props.put("action", action.toString());
				
				if (phrase != null) {
					props.put("phraseName", phrase.getName());
					props.put("partToReplace", phrase.getPartToReplace());
				}
				if (icons != null) {
					props.put("iconNames", icons);
				}
				if (previousIcon != null) {
					props.put("prevIconName", previousIcon);
				}
				
				props.put("fromButton", fromButton);
				// isFromGenious is only meaningful, and only sent, when the phrase came from the
				// button.
				if (fromButton) {
					props.put("isFromGenious", isFromGenious);
				}
				
				// Only "selected" reports its list position. Grid, tab, family and page placement
				// are added only when the selection came from the button with no previous icon.
				if (action == PhrasesEventAction.selected) {
					props.put("position", position);
					props.put("outOf", outOf);
					
					if (fromButton && previousIcon == null) {
						props.put("row", row);
						props.put("column", column);
						props.put("numRows", numRows);
						props.put("numColumns", numColumns);
						if (tabName != null) {
							props.put("tabName", tabName);
						}
						props.put("tabNumber", tabNumber);
						if (FamilyName != null) {
							props.put("FamilyName", FamilyName);
						}
						props.put("familyNumber", familyNumber);
						props.put("pageNumber", pageNumber);
					}
				}
				
				// wasUnlocked is left out for tapped and suggested actions and sent for all the
				// others.
				if (!(action == PhrasesEventAction.tapped || action == PhrasesEventAction.suggested)) {
					props.put("wasUnlocked", wasUnlocked);
				}
				
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}

	/**
	 * The verbosity check is repeated inside reportStatistics when the task runs, so a config
	 * change between posting and running still takes effect.
	 */
	public static void reportRequestBackendSync(long intervalFromLastSuccessfulAlarm) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
			return;
		}
		EventProperties properties = new EventProperties();
		properties.put("intervalFromLastSuccessfulAlarm", intervalFromLastSuccessfulAlarm);
		reportStatistics("Request backend sync", properties);
	}

	public static void reportUpdatedKeywordsVersion(String from, String to) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
			return;
		}
		EventProperties properties = new EventProperties();
		properties.put("from", from);
		properties.put("to", to);
		reportStatistics("Updated keywords version", properties);
	}

	public static void reportUpdatedConfigVersion(String from, String to) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
			return;
		}
		EventProperties properties = new EventProperties();
		properties.put("from", from);
		properties.put("to", to);
		reportStatistics("Updated config version", properties);
	}

	/**
	 * Only this statistics report catches Throwable from building and posting the event. It logs
	 * the error to Google Analytics only.
	 */
	public static void reportDiscoveredMajorNewVersion(String newVersion, String currentVersion) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
			return;
		}
		try {
			EventProperties properties = new EventProperties();
			properties.put("newVer", newVersion);
			properties.put("currVer", currentVersion);
			reportStatistics("Discovered major new version", properties);
		} catch (Throwable e) {
			Log.eToGaOnly(true, TAG, "Caught exception while reporting a major new version event", e);
		}
	}

	/**
	 * Goes through reportLog, so the event uses trackLog rather than track, although its category
	 * is still "Statistics".
	 */
	public static void reportFinishedProcessingKeywordsVersion(String oldVer, String newVer) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
			return;
		}
		EventProperties properties = new EventProperties();
		properties.put("oldVer", oldVer);
		properties.put("newVer", newVer);
		reportLog("Finished processing keywords version", properties);		
	}

	public static void reportFinishedProcessingConfigVersion(String oldVer, String newVer) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
			return;
		}
		EventProperties properties = new EventProperties();
		properties.put("oldVer", oldVer);
		properties.put("newVer", newVer);
		reportLog("Finished processing config version", properties);		
	}

	/**
	 * Nothing is posted when doNotSendMessagesInAnalytics is set. The message id is controlled
	 * separately inside, and the action reuses PhrasesEventAction.sent.
	 */
	public static void reportMessageSentEvent(final UUID messageId, final String text) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal() || TeltevikPrivateConfig.getInstance().doNotSendMessagesInAnalytics) {
			return;
		}
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportMessagingEvent", "text: " + text) {
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
					props.put("msgid", messageId);
				}
				props.put("action", PhrasesEventAction.sent.toString());
				props.put("category", "Sent Message");
				if (text != null) {
					props.put("text", text);
				}
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}

	public enum EditTextTutorialAction {
		opened,
		cancelled, 
		phraseClicked
	}

	/**
	 * This method has no check before posting. Inside the task, "opened" always sends a Google
	 * Analytics view and then a Teltevik screen only if screenEventsVerbosity admits Info. Other
	 * actions are tracked only if analyticsEventsVerbosity admits Info.
	 */
	public static void reportEditTextTutorialEvent(final EditTextTutorialAction action, final UUID messageId, final Phrase phrase, final int tutorialNumber) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportEditTextTutorialEvent", "action: " + action) {
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
					props.put("msgid", messageId);
				}
				props.put("category", "EditText Tutorial");
				props.put("tutorialNumber", tutorialNumber);
				
				if (phrase != null) {
					props.put("phraseName", phrase.getName());
					props.put("partToReplace", phrase.getPartToReplace());
				}
				
				if (action == EditTextTutorialAction.opened) {
					GoogleAnalyticsReporter.reportView("Tutorial number: " + tutorialNumber);
					if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
						return;
					}
					TeltevikAnalyticsReporter.screen("Edit text tutorial", props, timestamp);
				} else {
					if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
						return;
					}
					props.put("action", action.toString());
					TeltevikAnalyticsReporter.track(props, timestamp);
				}
			}
		});
	}

	public enum StoreEventAction {
		finishedConsumptionFlow,
		startConsumptionFlowFromInventoryQuery,
		startPurchseCredits,
		creditsPurchased,
		startConsumptionFlowAfterPurchase,
		openedStore,	
		launchingStore,
		unlockIcon
	}

	/**
	 * openedStore becomes a Google Analytics view plus, depending on screen verbosity, a Teltevik
	 * "Credits Store" screen. Every other action is tracked with the full purchase details.
	 */
	public static void reportStoreEvent(final StoreEventAction action, final String storeSessionId, final int remainingCredits, final int newCredits, final int amount, final boolean openedFollowingTryingToUnlockIcon, final String iconTryingToUnlock, final String source, final String sku, final String price) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportStoreEvent","action:" +  action + ""
						) {
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (action == StoreEventAction.openedStore) {
					GoogleAnalyticsReporter.reportView("Teltevik Credits Store " + (openedFollowingTryingToUnlockIcon ? " (following trying to unlock icon)" : "following click on store balance"));
					if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
						return;
					}
					
					props.put("storeSessionId", storeSessionId);
					props.put("category", "Store");
					props.put("remainingCredits", remainingCredits);
					props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
					props.put("iconTryingToUnlock", iconTryingToUnlock);
					props.put("source", source);
					TeltevikAnalyticsReporter.screen("Credits Store", props, timestamp);
				} else {
					// Two thresholds apply. Every non-screen store event needs
					// analyticsEventsVerbosity at or below Billing. All of them except
					// creditsPurchased also need it at or below Info, which lets purchases be
					// reported when other store events are filtered out.
					if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Billing.ordinal()) {
						return; 
					}
					if (action != StoreEventAction.creditsPurchased && TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
						return;
					}
					props.put("action", action.toString());
					props.put("sku", sku);
					props.put("price", price);
					props.put("newCredits", newCredits);
					props.put("amount", amount);
					props.put("storeSessionId", storeSessionId);
					props.put("category", "Store");
					props.put("remainingCredits", remainingCredits);
					props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
					props.put("iconTryingToUnlock", iconTryingToUnlock);
					props.put("source", source);
					TeltevikAnalyticsReporter.track(props, timestamp);
				}
			}
		});
	}

	public static void reportIconsOnDemandScreenView(final String tabName, final int tabNumber, final String familyName, final int familyNumber, final int pageNumber) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportIconsOnDemandScreenView", "tabName: " + tabName) {
			@Override
			public void innerRun() {
				// Example: tab "Smileys", family "Faces", page 2 gives
				// "TeltevikEmoticonsButton--Smileys--Faces--2". A null name appears as "null".
				String screenView = "TeltevikEmoticonsButton--" + tabName + "--" + familyName + "--" + pageNumber;
				GoogleAnalyticsReporter.reportView(screenView);
				// The Google Analytics view is sent before this check, so only the Teltevik screen
				// event depends on screenEventsVerbosity.
				if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
					return;
				}
				EventProperties props = new EventProperties();
				props.put("tabName", tabName);
				props.put("tabNumber", tabNumber);
				props.put("familyName", familyName);
				props.put("familyNumber", familyNumber);
				props.put("pageNumber", pageNumber);
				TeltevikAnalyticsReporter.screen("IOD", props, timestamp);
			}
		});
	}

	/**
	 * Fans one error out to up to three sinks, each with its own condition: the Teltevik server,
	 * Google Analytics, and Airbreak.
	 */
	public static void reportError(final Verbosity severity, final String tag, final String message, final Throwable error, final boolean toGaOnly, final boolean isFatal) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportError", message, true) {
			@Override
			public void innerRun() {
				// An uninitialised state is only logged locally. The task still goes on and tries
				// every sink.
				if (!isInitialized()) {
					android.util.Log.e(TAG, "Report error event called before Teltevik was initialized!! Error: " + message);
				}
				// toGaOnly suppresses the Teltevik server and Airbreak but not Google Analytics,
				// which has its own flag and threshold.
				boolean sendToServer =
						!toGaOnly &&
						TeltevikPrivateConfig.getInstance().sendErrorsToTeltevikServer &&
						TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= severity.ordinal();
				// Depends only on the Google Analytics flag and googleAnalyticsEventsVerbosity.
				// toGaOnly does not affect it.
				boolean sendToGoogleAnalytics =
						TeltevikPrivateConfig.getInstance().sendErrorsToGoogleAnalytics &&
						TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= severity.ordinal();
				if (sendToServer || sendToGoogleAnalytics) {
					// The stack trace and exception text are computed once and shared by both
					// sinks. With a null error they stay empty: Google Analytics still gets the
					// section headings, but the server event leaves both keys out.
					String stackTrace = "";
					String exceptionMessage = "";
					if (error != null) {
						stackTrace = Log.getStackTraceString(error);
						exceptionMessage = error.toString();
					}

					if (sendToGoogleAnalytics) {
						StringBuilder sb = new StringBuilder(message);
						sb.append("\n\nException message: \n");
						sb.append(exceptionMessage);
						sb.append("\n\nStack trace: \n");
						sb.append(stackTrace);
						// The event uses the severity name as its category, the tag as its action
						// and the combined text as its label, with a value of 0.
						GoogleAnalyticsReporter.reportEvent(severity, severity.toString(), tag, sb.toString(), 0L);
					}

					if (sendToServer) {
						EventProperties props = new EventProperties();
						props.put("category", "Errors");
						props.put("tag", tag);
						props.put("msg", message);
						if (error != null) {
							props.put("exceptionMessage", exceptionMessage);
							props.put("stackTrace", stackTrace);
						}
						TeltevikAnalyticsReporter.trackError(severity, props, timestamp);
					}
				}
				// Airbreak has its own threshold and does not depend on whether the server or
				// Google Analytics sends went ahead. Like the server send, it is suppressed by
				// toGaOnly.
				if (!toGaOnly && TeltevikPrivateConfig.getInstance().airbreakVerbosity.ordinal() <= severity.ordinal()) {
					AirbreakReporter.notify(tag, message, error);
				}
			}
		});
	}

	/**
	 * A null properties argument is replaced with an empty map. A caller's own map is changed on
	 * the worker thread, which adds category and action, so callers should not reuse it. Verbosity
	 * is checked again when the task runs.
	 */
	private static void reportStatistics(final String action, EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (properties == null) {
			properties = new EventProperties();
		}
		final EventProperties props = properties;
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportStatistics", "Action: " + action) {
			@Override
			public void innerRun() {
				if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
					return;
				}
				props.put("category", "Statistics");
				props.put("action", action);
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}

	/**
	 * Works like reportStatistics with the same "Statistics" category, but sends through trackLog
	 * instead of track.
	 */
	private static void reportLog(final String action, EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (properties == null) {
			properties = new EventProperties();
		}
		final EventProperties props = properties;
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportLog", "Action: " + action) {
			@Override
			public void innerRun() {
				if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
					return;
				}
				props.put("category", "Statistics");
				props.put("action", action);
				TeltevikAnalyticsReporter.trackLog(props, timestamp);
			}
		});
	}
}
