package com.soltevel.coslock.bean

/**
 * Hotel statistics. Each figure comes with an Is_up flag, 1 when it went up.
 */
data class StatisticsBean(
    var passengerRoomNum: String,
    var roomNum: String,
    var countPrice: String,
    var todayHousing: String,
    var todayHousingIs_up: Int,
    var weekHousing: String,
    var weekHousingIs_up: Int,
    var monthHousing: String,
    var monthHousingIs_up: Int,
    var todayIncome: String,
    var todayIncomeIs_up: Int,
    var weekIncome: String,
    var weekIncomeIs_up: Int,
    var monthIncome: String
)
