/*
 * Date operator that counts whole years between a date and today, in the system time zone.
 */
package com.jalnerix.jexl.list;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * <p>
 * Description：日期算子<br>
 * </p>
 */
public class DateUtil {

    /**
     * 判断前后日期年数差：date 到今天的整年数
     */
    public int y(Date date) {
        // A date one day short of five years ago gives 4, and a future date gives a negative
        // count.
        return Period.between(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).getYears();
    }
}
