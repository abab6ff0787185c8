package fenvotra;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Checks a date of birth given as day/month/year, such as "04/07/1990" or "4/7/1990". Only a real
 * calendar date passes, so "31/02/1990" and "29/02/1991" fail.
 */
public class DateOfBirth_Validator {

    private static final Pattern DATE_PATTERN = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4}");

    public boolean validate(final String date) {
        if (date == null || !DATE_PATTERN.matcher(date).matches()) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Not lenient, so a day or month out of range is refused instead of rolled over.
        sdf.setLenient(false);
        try {
            sdf.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
