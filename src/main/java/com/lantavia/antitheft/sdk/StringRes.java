/*
 * Gives short field names to the SDK's at_-prefixed string resources, so SDK code refers to
 * StringRes fields.
 */
package com.lantavia.antitheft.sdk;

import com.syrito.security.R;

/**
 * String resource ids of the SDK: SMS replies and screen texts.
 */
final class StringRes {
	/**
	 * Renaming or removing one of these resources breaks its line here at compile time.
	 */
	static final int simChangedNotice = R.string.at_sim_changed_notice;
	static final int noCommandNotice = R.string.at_no_command_notice;
	static final int answerNotice = R.string.at_answer_notice;
	static final int helpNotice = R.string.at_help_notice;
	static final int lockOkNotice = R.string.at_lock_ok_notice;
	static final int deviceAdminOffNotice = R.string.at_device_admin_off_notice;
	static final int lockFailNotice = R.string.at_lock_fail_notice;
	static final int lockDefaultNotice = R.string.at_lock_default_notice;
	static final int screamNotice = R.string.at_scream_notice;
	static final int screamFailNotice = R.string.at_scream_fail_notice;
	static final int wipeFullNotice = R.string.at_wipe_full_notice;
	static final int wipePartialNotice = R.string.at_wipe_partial_notice;
	static final int wipeFailNotice = R.string.at_wipe_fail_notice;
	static final int unknownCommandNotice = R.string.at_unknown_command_notice;
	static final int geoNoneNotice = R.string.at_geo_none_notice;
	static final int geoFoundNotice = R.string.at_geo_found_notice;
	static final int disableRequestText = R.string.at_disable_request_text;
	static final int emptyMessageText = R.string.at_empty_message_text;
}
