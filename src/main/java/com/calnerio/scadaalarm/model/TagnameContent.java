package com.calnerio.scadaalarm.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.PushSendFailedException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.service.CommandService;
import com.calnerio.scadaalarm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TagnameContent extends AbstractContent<Tagname> {
	private static final String TAG = "TagnameContent";

	// Dynamic lookup lists
	private static BiMap<String, Integer> mDataQualityNameToValueMap;
	/**
	 * Both maps are built from string resources on first use and then kept for the process. Their
	 * keys are the display strings of the locale active at that moment.
	 */
	private static BiMap<String, Integer> mTagTypeNameToValueMap;

	// Alphas for colors
	private static final Integer ALPHA_ACKED = 68;
	/**
	 * Drawable alpha runs from 0 to 255, so acknowledged backgrounds are about 27% opaque (68/255)
	 * and unacknowledged ones about 67% (170/255).
	 */
	private static final Integer ALPHA_UNACKED = 170;

	/**
	 * Gets the ON label or the default "on" string if none specified
	 * 
	 * @param tag
	 *            the tag
	 * @return the on label or default
	 */
	public static String getOnLabelOrDefault(Tagname tag) {
		String onLabel = tag.getOnLabel();

		// If no onLabel set, use the default "on" label
		if (onLabel == null || onLabel.isEmpty()) {
			onLabel = Application.getContext().getResources()
					.getString(R.string.on);
		}

		return onLabel;
	}

	/**
	 * Gets the id of the server for a datasource
	 * @param tag The tag
	 * @return The id of the server of the associated tag.
	 */
	public static String getServerId(Tagname tag){
		// Stays null when the tag's datasource is not found in the datasource content.
		String ret = null;

		Content<Datasource> dc = ContentFactory.getDatasourceContent();
		Datasource ds = dc.getObjectById(tag.getDatasourceId());
		if (ds != null) {
			ret =  ds.getServerId();
		}
		return ret;
	}

	/**
	 * Gets the OFF label or the default "off" string if none specified
	 * 
	 * @param tag
	 *            the tag
	 * @return the off label or default
	 */
	public static String getOffLabelOrDefault(Tagname tag) {
		String offLabel = tag.getOffLabel();

		// Same fallback as the ON label: a null or empty label gives the localized "off" string.
		if (offLabel == null || offLabel.isEmpty()) {
			offLabel = Application.getContext().getResources()
					.getString(R.string.off);
		}

		return offLabel;
	}

	/**
	 * Gets the alarm level string based on the tag's alarm level.
	 * @param tag The tag.
	 * @return The alarm level string.
	 */
	public static String getAlarmLevelString(Tagname tag) {
		String alarmLevelStr = "";

		// Level 0 is critical and level 1 is warning, the same mapping that picks the colors in
		// getAlarmLevelColor and getAlarmStatusDrawableRect. Any other level gets a fixed,
		// unlocalized text.
		switch (tag.getAlarmLevel()) {
		case Tagname.ALARM_LEVEL_CRITICAL:
			alarmLevelStr = Application.getContext().getResources()
					.getString(R.string.alarm_level_critical);
			break;
		case Tagname.ALARM_LEVEL_WARNING:
			alarmLevelStr = Application.getContext().getResources()
					.getString(R.string.alarm_level_warning);
			break;
		default:
			alarmLevelStr = "Alarm Level Not Defined!";
			break;
		}

		return alarmLevelStr;
	}

	/**
	 * Creates the internal bidirectional map for looking up data quality both
	 * ways. 
	 */
	public static void buildDataQualityBiMap() {

		// Only need to do this once...
		if (mDataQualityNameToValueMap == null) {
			Resources res = Application.getContext().getResources();

			String[] dataQuals = res.getStringArray(R.array.data_quality_array);
			// build() throws IllegalArgumentException on a duplicate name or value. So each string
			// may appear only once in data_quality_array, and no two of the checked resource
			// strings may be equal.
			ImmutableBiMap.Builder<String, Integer> builder = new ImmutableBiMap.Builder<String, Integer>();

			// Codes 0 to 2 are the tag's own quality, and 3 to 7 are the overrides written by
			// setOverallDataQuality. Array entries that match none of these strings are left out
			// of the map.
			for (String dq : dataQuals) {
				if (dq.equals(res.getString(R.string.data_quality_any))) {
					builder.put(dq, Tagname.DATA_QUALITY_ANY);
				} else if (dq.equals(res.getString(R.string.data_quality_bad))) {
					builder.put(dq, Tagname.DATA_QUALITY_BAD);
				} else if (dq.equals(res.getString(R.string.data_quality_good))) {
					builder.put(dq, Tagname.DATA_QUALITY_GOOD);
				} else if (dq.equals(res
						.getString(R.string.data_quality_server_down))) {
					builder.put(dq, Tagname.DATA_QUALITY_SERVER_DOWN);
				} else if (dq.equals(res
						.getString(R.string.data_quality_datasource_down))) {
					builder.put(dq, Tagname.DATA_QUALITY_DATASOURCE_DOWN);
				} else if (dq.equals(res
						.getString(R.string.data_quality_no_network))) {
					builder.put(dq, Tagname.DATA_QUALITY_NO_NETWORK);
				} else if (dq.equals(res
						.getString(R.string.data_quality_server_not_defined))) {
					builder.put(dq, Tagname.DATA_QUALITY_SERVER_NOT_DEFINED);
				} else if (dq.equals(res
						.getString(R.string.data_quality_datasource_not_defined))) {
					builder.put(dq, Tagname.DATA_QUALITY_DATASOURCE_NOT_DEFINED);
				}
			}

			// Create the dynamic lookup list
			mDataQualityNameToValueMap = builder.build();
		}
	}

	/**
	 * Creates the internal bidirectional map for looking up tag type both ways.
	 */
	public static void buildTagTypeBiMap() {

		// Only need to do this once...
		if (mTagTypeNameToValueMap == null) {
			Resources res = Application.getContext().getResources();

			String[] tagTypes = res.getStringArray(R.array.tag_types);
			// As with data quality, build() throws on a duplicate name or value. Entries of
			// tag_types that match none of the strings get no code.
			ImmutableBiMap.Builder<String, Integer> builder = new ImmutableBiMap.Builder<String, Integer>();

			for (String tt : tagTypes) {
				if (tt.equals(res.getString(R.string.tag_type_hh))) {
					builder.put(tt, Tagname.TAG_TYPE_ALARM_HH);
				} else if (tt.equals(res.getString(R.string.tag_type_hi))) {
					builder.put(tt, Tagname.TAG_TYPE_ALARM_HI);
				} else if (tt.equals(res.getString(R.string.tag_type_ll))) {
					builder.put(tt, Tagname.TAG_TYPE_ALARM_LL);
				} else if (tt.equals(res.getString(R.string.tag_type_lo))) {
					builder.put(tt, Tagname.TAG_TYPE_ALARM_LO);
				} else if (tt.equals(res.getString(R.string.tag_type_state_hi))) {
					builder.put(tt, Tagname.TAG_TYPE_ALARM_SH);
				} else if (tt.equals(res.getString(R.string.tag_type_state_lo))) {
					builder.put(tt, Tagname.TAG_TYPE_ALARM_SL);
				} else if (tt.equals(res.getString(R.string.tag_type_invalid))) {
					builder.put(tt, Tagname.TAG_TYPE_ALARM_INVALID);
				} else if (tt.equals(res.getString(R.string.tag_type_monitor))) {
					builder.put(tt, Tagname.TAG_TYPE_MONITOR);
				} else if (tt.equals(res.getString(R.string.tag_type_writable))) {
					builder.put(tt, Tagname.TAG_TYPE_WRITABLE);
				}
			}

			// Create the dynamic lookup list
			mTagTypeNameToValueMap = builder.build();
		}
	}

	/**
	 * Gets the map of data quality values to names
	 * 
	 * @return The data quality map
	 */
	public static Map<Integer, String> getOverAllDataQualityValueToName() {

		// Just in case we didn't build it yet, do that now
		if (mDataQualityNameToValueMap == null) {
			buildDataQualityBiMap();
		}

		// inverse() of an ImmutableBiMap is itself immutable, so callers get a read-only
		// value-to-name map.
		return mDataQualityNameToValueMap.inverse();
	}

	/**
	 * Gets the map of data quality names to values
	 * 
	 * @return the map of data quality names to values
	 */
	public static Map<String, Integer> getOverAllDataQualityNameToValue() {

		// Just in case we didn't build it yet, do that now
		if (mDataQualityNameToValueMap == null) {
			buildDataQualityBiMap();
		}

		return mDataQualityNameToValueMap;
	}

	/**
	 * Gets the over all data quality string.
	 * 
	 * @param dq
	 *            The data quality value.
	 * @return the over all data quality string
	 */
	public static String getOverAllDataQualityString(Integer dq) {

		// Get the map of data quality values to names
		Map<Integer, String> mapValueToName = getOverAllDataQualityValueToName();

		// Lookup using the value
		String dqStr = mapValueToName.get(dq);

		// If value not found, return something
		if (dqStr == null) {
			// Any value without a name, including null, gets this fixed, unlocalized text.
			dqStr = "Data Quality Not Defined!";
		}

		return dqStr;
	}

	/**
	 * Returns the integer value given the data quality name
	 * 
	 * @param dq
	 *            the string name of the data quality
	 * @return the integer value of the data quality
	 */
	public static Integer getOverAllDataQualityInteger(String dq) {

		// Get the map of data quality names to values
		Map<String, Integer> mapNameValue = getOverAllDataQualityNameToValue();

		// Lookup using the name
		Integer dqVal = mapNameValue.get(dq);

		// If name not found, return -1
		if (dqVal == null) {
			// -1 marks an unknown name; no code in the map is negative.
			dqVal = -1;
		}

		return dqVal;
	}

	public static Map<Integer, String> getTagTypeValueToName() {

		// Just in case we didn't build it yet, do that now
		if (mTagTypeNameToValueMap == null) {
			buildTagTypeBiMap();
		}

		return mTagTypeNameToValueMap.inverse();
	}

	public static Map<String, Integer> getTagTypeNameToValue() {

		// Just in case we didn't build it yet, do that now
		if (mTagTypeNameToValueMap == null) {
			buildTagTypeBiMap();
		}

		return mTagTypeNameToValueMap;
	}

	public static String getTagTypeString(Tagname tag) {
		return getTagTypeString(tag.getTagType());
	}

	public static String getTagTypeString(Integer tagType) {

		// Get the map of tag type values to names
		Map<Integer, String> mapValueToName = getTagTypeValueToName();

		// Lookup using the value
		String tagTypeStr = mapValueToName.get(tagType);

		// If value not found, return something
		if (tagTypeStr == null) {
			tagTypeStr = "Alarm Type Not Defined!";
		}

		return tagTypeStr;
	}

	/**
	 * Return the int value of the tag type given the string name.
	 * 
	 * @param tagType
	 *            the tag type as string
	 * @return the integer value of the tag type string
	 */
	public static Integer getTagTypeInteger(String tagType) {

		// Get the map of tag type names to values
		Map<String, Integer> mapNameValue = getTagTypeNameToValue();

		// Lookup using the string representation of tag type
		Integer tagTypeValue = mapNameValue.get(tagType);

		// If name not found, return -1
		if (tagTypeValue == null) {
			// -1 marks an unknown name; tag type codes run from 0 to 8.
			tagTypeValue = -1;
		}

		return tagTypeValue;
	}

	public static String getAlarmStatusString(Tagname tag) {
		String alarmStatusStr = "";
		Resources res = Application.getContext().getResources();

		// With alarms enabled, the acked and active flags map as follows: neither gives cleared,
		// both give acked, active only gives new, and acked only gives no alarm.
		if (tag.getIsAlarmEnabled() == true) {

			// A cleared alarm
			if ((tag.getIsAlarmAcked() == false)
					&& (tag.getIsAlarmActive() == false)) {
				alarmStatusStr = res.getString(R.string.status_cleared);

				// An acknowledged alarm
			} else if ((tag.getIsAlarmAcked() == true)
					&& (tag.getIsAlarmActive() == true)) {
				alarmStatusStr = res.getString(R.string.status_acked);

				// An unacknowledged alarm
			} else if ((tag.getIsAlarmAcked() == false)
					&& (tag.getIsAlarmActive() == true)) {
				alarmStatusStr = res.getString(R.string.status_new);

				// Acknowledged and no longer active
			} else if ((tag.getIsAlarmAcked() == true)
					&& (tag.getIsAlarmActive() == false)) {
				alarmStatusStr = res.getString(R.string.status_no_alarm);

				// Some error happened
			} else {
				alarmStatusStr = "Unknown alarm status.";
			}
		} else {
			alarmStatusStr = res.getString(R.string.status_alarm_disabled);
		}

		return alarmStatusStr;
	}

	public static void loadTagnames(Content.WhereUpdatedAt updatedAt)
			throws QueryFailedException {
		Content<Tagname> tagnameContent = ContentFactory.getTagnameContent();
		tagnameContent.load(updatedAt);
	}

	public static List<Tagname> getActiveAlarms() {
		Content<Tagname> tc = ContentFactory.getTagnameContent();
		List<Tagname> allTagsList = tc.toList();

		List<Tagname> activeAlarmsList = new ArrayList<Tagname>();
		for (Tagname tag : allTagsList) {
			// A tag is listed unless it is acknowledged and no longer active. An unacknowledged
			// alarm that has cleared stays listed until it is acknowledged.
			if ((tag.canAlarm() == true)
					&& (tag.getIsAlarmEnabled() == true)
					&& ((tag.getIsAlarmAcked() == false)
							|| (tag.getIsAlarmAcked() == true) && (tag
							.getIsAlarmActive() == true))) {
				activeAlarmsList.add(tag);
			}
		}

		return activeAlarmsList;
	}

	public static List<Tagname> getNewAlarms() {
		// Starts from getActiveAlarms, so the canAlarm and enabled checks repeat filters already
		// applied. Here "new" means active and not yet acknowledged.
		List<Tagname> allTagsList = getActiveAlarms();

		List<Tagname> newAlarmsList = new ArrayList<Tagname>();
		for (Tagname tag : allTagsList) {
			if ((tag.canAlarm() == true)
					&& (tag.getIsAlarmEnabled() == true)
					&& ((tag.getIsAlarmAcked() == false)
							&& (tag.getIsAlarmActive() == true))) {
				newAlarmsList.add(tag);
			}
		}

		return newAlarmsList;
	}

	/**
	 * Look through all tags and return only list of tags that can alarm.
	 * 
	 * @return A list of tags that can alarm
	 */
	public static List<Tagname> getAlarmDefs() {
		Content<Tagname> tc = ContentFactory.getTagnameContent();
		List<Tagname> allTagsList = tc.toList();

		List<Tagname> alarmDefs = new ArrayList<Tagname>();
		for (Tagname tag : allTagsList) {
			if (tag.canAlarm() == true) {
				alarmDefs.add(tag);
			}
		}

		return alarmDefs;
	}

	public static String getDatasourceName(Tagname tag) {
		Content<Datasource> dc = ContentFactory.getDatasourceContent();
		String datasourceName = "";

		// A null tag or an unknown datasource gives an empty string, not null.
		if (tag != null) {
			Datasource datasource = dc.getObjectById(tag.getDatasourceId());
			if (datasource != null) {
				datasourceName = datasource.getName();
			}
		}

		return datasourceName;
	}

	public static String getDatasourceDesc(Tagname tag) {
		Content<Datasource> dc = ContentFactory.getDatasourceContent();
		String datasourceDesc = "";

		if (tag != null) {
			Datasource datasource = dc.getObjectById(tag.getDatasourceId());
			if (datasource != null) {
				datasourceDesc = datasource.getDescription();
			}
		}

		return datasourceDesc;
	}

	public static String getDatasourceIp(Tagname tag) {
		Content<Datasource> dc = ContentFactory.getDatasourceContent();
		String datasourceIp = "";

		if (tag != null) {
			Datasource datasource = dc.getObjectById(tag.getDatasourceId());
			if (datasource != null) {
				datasourceIp = datasource.getIpAddress();
			}
		}

		return datasourceIp;
	}

	public static String getDatasourceDetail(Tagname tag) {
		// For example, name "Plant A", description "Pumps" and tag "PT101" give "Plant A · Pumps ·
		// PT101". An unknown datasource leaves empty text between the separators.
		String datasourceDetails = getDatasourceName(tag) + " \u00B7 "
				+ getDatasourceDesc(tag) + " \u00B7 " + tag.getTagName();

		return datasourceDetails;
	}

	public static String getOverAllDataQualityString(Tagname tag) {
		return getOverAllDataQualityString(tag.getOverAllDataQuality());
	}

	/**
	 * Get a color based on the state of the alarm.
	 * 
	 * @param tag
	 *            The tag
	 * 
	 * @return the color.
	 */
	public static Drawable getAlarmStatusDrawableColor(Tagname tag) {

		// Stays 0, and the method returns null, when the tag cannot alarm or is disabled, when an
		// acknowledged alarm has cleared, or when an active alarm has a level other than 0 or 1.
		Integer id = 0;

		if ((tag.canAlarm() == true) && (tag.getIsAlarmEnabled() == true)) {
			if (tag.getIsAlarmActive() == true) {
				id = getAlarmLevelColor(tag);
			}
			// A cleared state
			else if (tag.getIsAlarmAcked() == false) {
				id = R.drawable.rect_green_cleared;
			}
		}

		Drawable alarmColor = null;

		if (id != 0) {
			alarmColor = ContextCompat.getDrawable(
					Application.getContext(), id);
			int alpha = getAlarmStatusBackgroundAlpha(tag);
			alarmColor.setAlpha(alpha);
		}

		return alarmColor;
	}

	public static Integer getAlarmLevelColor(Tagname tag) {
		int id = 0;

		switch (tag.getAlarmLevel()) {
		case Tagname.ALARM_LEVEL_CRITICAL:
			id = R.drawable.rect_red_critical;
			break;
		case Tagname.ALARM_LEVEL_WARNING:
			id = R.drawable.rect_yellow_warning;
			break;
		default:
			// Leave id at 0
			break;
		}

		return id;
	}

	public static Drawable getAlarmStatusDrawableRect(Tagname tag) {

		// Unlike getAlarmStatusDrawableColor, this always returns a drawable. States without a
		// color keep the transparent rectangle, and the alpha is set on that too.
		Integer id = R.drawable.round_rect_transparent;

		if ((tag.canAlarm() == true) && (tag.getIsAlarmEnabled() == true)) {
			if (tag.getIsAlarmActive() == true) {

				switch (tag.getAlarmLevel()) {
				case Tagname.ALARM_LEVEL_CRITICAL:
					id = R.drawable.round_rect_red_critical;
					break;
				case Tagname.ALARM_LEVEL_WARNING:
					id = R.drawable.round_rect_yellow_warning;
					break;
				default:
					// Leave id transparent
					break;
				}

			}
			// A cleared state
			else if (tag.getIsAlarmAcked() == false) {
				id = R.drawable.round_rect_green_cleared;
			}
		}

		Drawable alarmRect = ContextCompat.getDrawable(
				Application.getContext(), id);
		int alpha = getAlarmStatusBackgroundAlpha(tag);
		alarmRect.setAlpha(alpha);

		return alarmRect;
	}

	// Returns the proper alpha for the alarm status background.
	public static Integer getAlarmStatusBackgroundAlpha(Tagname tag) {
		// Depends only on the acked flag, so a cleared but unacknowledged alarm uses the stronger
		// alpha.
		return tag.getIsAlarmAcked() ? ALPHA_ACKED : ALPHA_UNACKED;
	}

	/**
	 * Commands a specified tag to a specified setpoint.
	 *
	 * @param context         the context
	 * @param tag             the tag
	 * @param setpoint        the setpoint
	 */
	public static void commandTagValue(
			final Context context,
			final Tagname tag,
			final String setpoint) {
		// Command type 1 carries the tag id and the setpoint as extras. The setpoint is passed on
		// as text, with no parsing here.
		final Intent intent = new Intent(context, CommandService.class);

		intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_TAG_WRITE_TO_INPUT);
		intent.putExtra(CommandService.EXTRA_TAG_ID, tag.getObjectId());
		intent.putExtra(CommandService.EXTRA_TAG_INPUT_VALUE, setpoint);
		context.startService(intent);
	}

	/**
	 * Called when a Tag in a List or Grid is clicked on to set setpoint.
	 * @param context The Context (normally the calling Activity)
	 * @param tag     The Tag to set the setpoint on.
	 * @return        The AlertDialog object created.
	 */
	public static  AlertDialog onSetpointClicked(
			final Context context,
			final Tagname tag) {

		final Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(tag.getTagName());
		builder.setMessage(tag.getTagDesc());

		if (tag.isAnalog()) {
			// Set an EditText view to get user input
			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_VARIATION_NORMAL
					| InputType.TYPE_CLASS_NUMBER);
			// Prefilled with the current value, so pressing OK without editing sends that same
			// value back.
			input.setText(tag.getCurrentValue().toString());
			builder.setView(input);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					commandTagValue(context, tag, value);
				}
			});

			builder.setNegativeButton(res.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							dialog.dismiss();
						}
					});
		} else {
			String onLabel = TagnameContent.getOnLabelOrDefault(tag);
			String offLabel = TagnameContent.getOffLabelOrDefault(tag);

			// For non-analog tags these two buttons are the only choices: ON sends "1" and OFF
			// sends "0". There is no cancel button.
			builder.setPositiveButton(onLabel, new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int whichButton) {
					commandTagValue(context, tag, "1");
				}
			});

			builder.setNegativeButton(offLabel, new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int whichButton) {
					commandTagValue(context, tag, "0");
				}
			});
		}

		// show() creates and displays the dialog in one call; the returned dialog is already on
		// screen.
		return builder.show();
	}

	public abstract void sendTestAlarmPush(String message)
			throws PushSendFailedException;

	@Override
	public Tagname createWriteable(Tagname object) {
		// Returns null for an object without an id. Otherwise the writeable copy carries only the
		// id.
		Tagname ret = null;
		if (object.getObjectId() != null) {
			ret = new Tagname(object.getObjectId());
		}
		return ret;
	}

	/**
	 * Gets the favorites from shared prefs.
	 *
	 * @return the favorites from shared prefs
	 */
	public static Set<String> getFavoritesFromSharedPrefs() {
		Resources res = Application.getContext().getResources();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Application.getContext());
		Set<String> tagIds = prefs.getStringSet(
				res.getString(R.string.pref_key_tag_favorites),
				new HashSet<String>());

		// Create a copy of the set because this is just a reference
		// and we don't want to modify (commit) the prefs when this set is
		// modified
		Set<String> copyTagIds = new HashSet<String>(tagIds);

		Log.d(TAG, "getFavoritesFromSharedPrefs with set of size ="
				+ copyTagIds.size());
		return copyTagIds;
	}

	/**
	 * Store favorites to shared prefs.
	 *
	 * @param tagIds
	 *            the set of tagIds
	 */
	public static void storeFavoritesToSharedPrefs(Set<String> tagIds) {
		Log.d(TAG, "storeFavoritesToSharedPrefs with set of size ="
				+ tagIds.size());

		Resources res = Application.getContext().getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// reporting no result.
		prefs.edit().putStringSet(
				res.getString(R.string.pref_key_tag_favorites), tagIds).apply();
	}

	public static void setOverallDataQuality(Tagname tag, boolean isNetworkOk) {
		// Without network the datasource and server lookups are skipped, and every tag gets 5.
		if (isNetworkOk == true) {
			Content<Datasource> dc = ContentFactory.getDatasourceContent();
			Content<Server> sc = ContentFactory.getServerContent();

			Datasource datasource = dc.getObjectById(tag.getDatasourceId());
			// Start from the tag's own quality, then override it. A down datasource gives 4, a
			// down server then replaces that with 3, and a missing server gives 6. The order
			// matters: with both the datasource and the server down, the result is 3.
			tag.setOverAllDataQuality(tag.getDataQuality());

			// Override the tag data quality if needed
			if (datasource != null) {
				if (datasource.getIsUp() == false) {
					// Datasource down
					tag.setOverAllDataQuality(Tagname.DATA_QUALITY_DATASOURCE_DOWN);
				}

				Server server = sc.getObjectById(datasource.getServerId());
				if (server != null) {
					if (server.getIsUp() == false) {
						// Server down
						tag.setOverAllDataQuality(Tagname.DATA_QUALITY_SERVER_DOWN);
					}
				} else {
					// Server not defined
					tag.setOverAllDataQuality(Tagname.DATA_QUALITY_SERVER_NOT_DEFINED);
				}
			} else {
				// Datasource not defined
				tag.setOverAllDataQuality(Tagname.DATA_QUALITY_DATASOURCE_NOT_DEFINED);
			}
		} else {
			// No network
			tag.setOverAllDataQuality(Tagname.DATA_QUALITY_NO_NETWORK);
		}
	}

	public static void setOverallDataQualityAllTags() {
		TagnameContent tc = ContentFactory.getTagnameContent();
		List<Tagname> allTags = tc.toList();
		// Checked once, so every tag in this pass gets the same network state.
		boolean isNetworkOk = NetworkHelper.isOnline(Application.getContext());

		for(Tagname tag : allTags) {
			setOverallDataQuality(tag, isNetworkOk);
		}
	}

	/**
	 * Get set of TagGroups this tagname is a member of
	 *
	 * @param tagname
	 *            The Tagname
	 * 
	 * @return the set of TagGroups this tagname is a member of
	 */
	public static Set<TagGroup> getTagGroupMembership(Tagname tagname) {
		// A null tagname gives an empty set rather than null.
		Set<TagGroup> foundGroups = new HashSet<TagGroup>();
		if (tagname != null) {
			List<TagGroup> allGroups = ContentFactory.getTagGroupContent().toList();

			for (TagGroup tg : allGroups) {
				if (tg.isGroupMember(tagname.getObjectId())) {
					foundGroups.add(tg);
				}
			}
		}

		return foundGroups;
	}
}
