package com.minonex.liao.module

import com.minonex.liao.kline2.R

/**
 * Trailing numbers give each row's position, and the unnumbered AFR row sits at 36. Rows sharing
 * index 21 are separate switch views told apart by displayType, from 0 to 5. Scale factors map a
 * raw byte range of 0 to 255 onto the maxValue. For example, 4.998 / 255 ≈ 0.0196 per step, so raw
 * 255 reads 4.998, and 0.019527897 × 255 ≈ 4.9796. Temperature and ignition rows use an offset of
 * -30, so raw 0 reads -30 and 255 reads 225. The fuel-trim rows read 0.8 × raw - 102.4, so raw 128
 * gives 0 and raw 255 gives 101.6. O2 closed-loop correction runs from -75.52 at raw 0 to 74.93 at
 * 255. The AFR row reads the same byte, 11, as o2_sensor_1 with the same scaling. The DTC code row
 * combines bytes 24 and 25 with formula 0f.
 */
private val YamahaDataItem = listOf(
    HistoryItem(title = R.string.engine_speed_title, unitResId = R.string.engine_speed_unit, indexes = listOf(0, 1), maxValue = 12000f), //0
    HistoryItem(title = R.string.vehicle_speed_title, unitResId = R.string.vehicle_speed_unit, indexes = listOf(2), maxValue = 160f), //1
    HistoryItem(title = R.string.injection_duration_title, unitResId = R.string.injection_duration_unit, indexes = listOf(3), maxValue = 127.5f, formula = 0.5f), //2
    HistoryItem(title = R.string.ignition_advance_title, unitResId = R.string.ignition_advance_unit, indexes = listOf(4), maxValue = 225f, offset = -30f), //3
    HistoryItem(title = R.string.isc_duty_cycles_title, unitResId = R.string.isc_duty_cycles_unit, indexes = listOf(5), formula = 0.5f), //4
    HistoryItem(title = R.string.battery_voltage_title, unitResId = R.string.battery_voltage_unit, indexes = listOf(6), maxValue = 18.7f, formula = 0.073333f), //5
    HistoryItem(title = R.string.tps_voltage_title, unitResId = R.string.tps_voltage_unit, indexes = listOf(7), maxValue = 4.979614f, formula = 0.019527897f), //6
    HistoryItem(title = R.string.throttle_position_title, unitResId = R.string.throttle_position_unit, indexes = listOf(8), maxValue = 124.50704f, formula = 0.48826292f), //7
    HistoryItem(title = R.string.acceleration_pedal_volt_title, unitResId = R.string.acceleration_pedal_volt_unit, indexes = listOf(9), maxValue = 4.979614f, formula = 0.019527897f), //8
    HistoryItem(title = R.string.acceleration_pedal_angle_title, unitResId = R.string.acceleration_pedal_angle_unit, indexes = listOf(10), maxValue = 124.50704f, formula = 0.48826292f), //9
    HistoryItem(title = R.string.o2_sensor_1_title, unitResId = R.string.o2_sensor_1_unit, indexes = listOf(11), maxValue = 4.998f, formula = 4.998f / 255), //10
    HistoryItem(title = R.string.o2_sensor_2_title, unitResId = R.string.o2_sensor_2_unit, indexes = listOf(12), maxValue = 4.998f, formula = 4.998f / 255), //11
    HistoryItem(title = R.string.tilt_sensor_title, unitResId = R.string.tilt_sensor_unit, indexes = listOf(13), maxValue = 4.98f, formula = 4.98f / 255), //12
    HistoryItem(title = R.string.engine_temperature_title, unitResId = R.string.engine_temperature_unit, indexes = listOf(14), maxValue = 225f, offset = -30f), //13
    HistoryItem(title = R.string.intake_air_temperature_title, unitResId = R.string.intake_air_temperature_unit, indexes = listOf(15), maxValue = 225f, offset = -30f), //14
    HistoryItem(title = R.string.manifold_air_pressure_1_title, unitResId = R.string.manifold_air_pressure_1_unit, indexes = listOf(16), maxValue = 126.5005f, formula = 126.5005f / 255), //15
    HistoryItem(title = R.string.manifold_air_pressure_2_title, unitResId = R.string.manifold_air_pressure_2_unit, indexes = listOf(17), maxValue = 126.5005f, formula = 126.5005f / 255), //16
    HistoryItem(title = R.string.barometric_pressure_title, unitResId = R.string.barometric_pressure_unit, indexes = listOf(18), maxValue = 126.5005f, formula = 126.5005f / 255), //17
    HistoryItem(title = R.string.gear_position_title, unitResId = R.string.gear_position_unit, indexes = listOf(19)), //18
    HistoryItem(title = R.string.mode_title, unitResId = R.string.mode_unit, indexes = listOf(20)), //19
    HistoryItem(title = R.string.oil_switch_title, unitResId = R.string.oil_switch_unit, indexes = listOf(21), isSwitch = true, displayType = 5), //20
    HistoryItem(title = R.string.acceleration_pedal_switch_title, unitResId = R.string.acceleration_pedal_switch_unit, indexes = listOf(21), isSwitch = true, displayType = 4), //21
    HistoryItem(title = R.string.park_switch_title, unitResId = R.string.park_switch_unit, indexes = listOf(21), isSwitch = true, displayType = 3), //22
    HistoryItem(title = R.string.overtake_switch_title, unitResId = R.string.overtake_switch_unit, indexes = listOf(21), isSwitch = true, displayType = 2), //23
    HistoryItem(title = R.string.actuator_switch_title, unitResId = R.string.actuator_switch_unit, indexes = listOf(21), isSwitch = true, displayType = 1), //24
    HistoryItem(title = R.string.gear_lever_switch_title, unitResId = R.string.gear_lever_switch_unit, indexes = listOf(21), isSwitch = true, displayType = 0), //25
    HistoryItem(title = R.string.o2_closed_loop_corr_title, unitResId = R.string.o2_closed_loop_corr_unit, indexes = listOf(22), maxValue = 74.93f, formula = 0.59f, offset = -75.52f), //26
    HistoryItem(title = R.string.dtc_number_title, unitResId = R.string.dtc_number_unit, indexes = listOf(23)), //27
    HistoryItem(title = R.string.dtc_code_title, unitResId = R.string.dtc_code_unit, indexes = listOf(24, 25), formula = 0f), //28
    HistoryItem(title = R.string.fuel_system_status_title, unitResId = R.string.fuel_system_status_unit, indexes = listOf(26)), //29
    HistoryItem(title = R.string.engine_load_title, unitResId = R.string.engine_load_unit, indexes = listOf(27), maxValue = 100f, formula = 100f / 255), //30
    HistoryItem(title = R.string.secondary_air_injection_title, unitResId = R.string.secondary_air_injection_unit, indexes = listOf(28)), //31
    HistoryItem(title = R.string.short_term_fuel_1_title, unitResId = R.string.short_term_fuel_1_unit, indexes = listOf(29), maxValue = 101.6f, formula = 0.8f, offset = -102.4f), //32
    HistoryItem(title = R.string.long_term_fuel_1_title, unitResId = R.string.long_term_fuel_1_unit, indexes = listOf(30), maxValue = 101.6f, formula = 0.8f, offset = -102.4f), //33
    HistoryItem(title = R.string.short_term_fuel_2_title, unitResId = R.string.short_term_fuel_2_unit, indexes = listOf(31), maxValue = 101.6f, formula = 0.8f, offset = -102.4f), //34
    HistoryItem(title = R.string.long_term_fuel_2_title, unitResId = R.string.long_term_fuel_2_unit, indexes = listOf(32), maxValue = 101.6f, formula = 0.8f, offset = -102.4f), //35
    AFRHistoryItem(title = R.string.air_fuel_ratio_title, unitResId = R.string.air_fuel_ratio_unit, indexes = listOf(11), maxValue = 4.998f, formula = 4.998f / 255),
)

/**
 * Returns the shared table rather than a copy.
 */
fun getYamahaDataItem() = YamahaDataItem
