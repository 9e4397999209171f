/*
 * Gives Gson the full generic type of a list of schedules.
 */
package rw.vw.communitycarsharing.activity;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import rw.vw.communitycarsharing.models.SingleSchedule;

/**
 * Subclassing keeps the List<SingleSchedule> type argument readable at runtime.
 */
class ScheduleListToken extends TypeToken<List<SingleSchedule>> {
}
