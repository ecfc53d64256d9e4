package com.minonex.liao.module

import com.minonex.liao.kline2.R

/**
 * Each row's trailing number is its position in this list, and several rows with identical indexes
 * differ only by displayType. Inserting or reordering rows shifts every later position. Two-entry
 * indexes combine two bytes, so engine speed can reach 65535 × 5 = 327675, matching its maxValue.
 * Likewise 255 × 0.5 gives 127.5, and 255 - 40 gives 215 for the temperature rows. Lambda
 * correction uses 0.00195 per step with a -63.75 offset.
 */
private val KeihinDataItem = listOf(
    HistoryItem(title = R.string.engine_speed_title, unitResId = R.string.engine_speed_unit, indexes = listOf(1, 2), maxValue = 327675f, formula = 5f), //0
    HistoryItem(title = R.string.dtc_number_title, unitResId = R.string.dtc_number_unit, indexes = listOf(0)), //1
    HistoryItem(title = R.string.battery_voltage_title, unitResId = R.string.battery_voltage_unit, indexes = listOf(14), maxValue = 25.5f, formula = 0.1f), //2
    HistoryItem(title = R.string.manifold_air_pressure_1_title, unitResId = R.string.manifold_air_pressure_1_unit, indexes = listOf(6), maxValue = 127.5f, formula = 0.5f), //3
    HistoryItem(title = R.string.throttle_position_title, unitResId = R.string.throttle_position_unit, indexes = listOf(3), maxValue = 127.5f, formula = 0.5f), //4
    HistoryItem(title = R.string.tps_voltage_title, unitResId = R.string.tps_voltage_unit, indexes = listOf(4, 5), maxValue = 655.35f, formula = 0.01f), //5
    HistoryItem(title = R.string.o2_sensor_1_title, unitResId = R.string.o2_sensor_1_unit, indexes = listOf(15, 16), maxValue = 655.35f, formula = 0.01f), //6
    AFRHistoryItem(title = R.string.air_fuel_ratio_title, unitResId = R.string.air_fuel_ratio_unit, indexes = listOf(15, 16), maxValue = 655.35f, formula = 0.01f), //7
    HistoryItem(title = R.string.engine_temperature_title_liquid_cooled, unitResId = R.string.engine_temperature_unit, indexes = listOf(7), maxValue = 215f, offset = -40f), //8
    HistoryItem(title = R.string.engine_temperature_title_air_cooled, unitResId = R.string.engine_temperature_unit, indexes = listOf(8), maxValue = 215f, offset = -40f), //9
    HistoryItem(title = R.string.barometric_pressure_title, unitResId = R.string.barometric_pressure_unit, indexes = listOf(9), maxValue = 127.5f, formula = 0.5f), //10
    HistoryItem(title = R.string.intake_air_temperature_title, unitResId = R.string.intake_air_temperature_unit, indexes = listOf(10), maxValue = 215f, offset = -40f), //11
    HistoryItem(title = R.string.injection_duration_title, unitResId = R.string.injection_duration_unit, indexes = listOf(12), maxValue = 63.75f, formula = 0.25f), //12
    HistoryItem(title = R.string.ignition_advance_title, unitResId = R.string.ignition_advance_unit, indexes = listOf(13), maxValue = 97.5f, formula = 0.5f, offset = -30f), //13
    HistoryItem(title = R.string.stepper_motor_title, unitResId = R.string.stepper_motor_unit, indexes = listOf(17), isSwitch = true, displayType = 2), //14
    HistoryItem(title = R.string.rotation_title, unitResId = R.string.rotation_unit, indexes = listOf(17), isSwitch = true, displayType = 1), //15
    HistoryItem(title = R.string.tester_pin_title, unitResId = R.string.tester_pin_unit, indexes = listOf(17), isSwitch = true, displayType = 4), //16
    HistoryItem(title = R.string.fuel_pump_status_title, unitResId = R.string.fuel_pump_status_unit, indexes = listOf(17), isSwitch = true, displayType = 0), //17
    HistoryItem(title = R.string.tilt_status_title, unitResId = R.string.tilt_status_unit, indexes = listOf(17), isSwitch = true, displayType = 6), //18
    HistoryItem(title = R.string.target_idle_rpm_title, unitResId = R.string.target_idle_rpm_unit, indexes = listOf(18, 19), maxValue = 327675f, formula = 5f), //19
    HistoryItem(title = R.string.isc_duty_cycles_title, unitResId = R.string.isc_duty_cycles_unit, indexes = listOf(21), maxValue = 100f, formula = 0.5f), //20
    HistoryItem(title = R.string.isc_adaptation_title, unitResId = R.string.isc_adaptation_unit, indexes = listOf(23), formula = 0.5f), //21
    HistoryItem(title = R.string.lamd_corr_title, unitResId = R.string.lamd_corr_unit, indexes = listOf(26, 27), maxValue = 63.75f, formula = 0.00195f, offset = -63.75f), //22
    HistoryItem(title = R.string.tilt_sensor_title, unitResId = R.string.tilt_sensor_unit, indexes = listOf(28), maxValue = 5f, formula = 0.01961f), //23
)

/**
 * Hands out the shared table itself, not a copy.
 */
fun getKeihinDataItem() = KeihinDataItem
