package com.pelladex.intview.commons.as400;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Define un formateador propio para los numeros de la AS400 ya que el patron que usan no se
 * comprende de parte de java.
 * <br>
 * El patron es identico a {@link java.text.DecimalFormat}, soportando el caracter especial:
 * <ul>
 * <li><code>/</code> - Coloca una barra de separacion en el numero leido, usado para identificar fechas en los campos si
 * es necesario.</li>
 * </ul>
 */
public class AS400NumberFormat extends NumberFormat
{

    /** Formateador interno (decimal) */
    private final DecimalFormat innerFormat;
    /** Define si el patron maneja fechas o no */
    private boolean dateHandle = false;
    /** posiciones de los '/' en el formateador, si lo hay */
    private boolean[] datePosition;

    /**
     * Formateador numerico para la AS400.
     * <br>
     * El patron es identico al usado por el {@link DecimalFormat} tradicional.
     * 
     * @param pattern patron para el numero.
     * @param dfs simbolos utilizados para realizar el formateo
     */
    public AS400NumberFormat(String pattern, DecimalFormatSymbols dfs)
    {
        // The date fields are already initialised when this runs, so the flags set by
        // checkDatePattern are kept.
        super();
        // DecimalFormat receives the pattern without the '/' characters.
        innerFormat = new DecimalFormat(checkDatePattern(pattern), dfs);
    }

    /**
     * Define si el patron requiere manejo de fechas ('/').
     * <br>
     * En caso de que requiera el manejo de fechas coloca los datos en el arreglo
     * {@link #datePosition} y re-define el formateador interno.
     * 
     * @param pattern patron del formateador decimal.
     * @return el patron apropiado para el formateador decimal (el nuevo patron no tiene los '/').
     */
    private String checkDatePattern(String pattern)
    {
        // A null pattern or one without '/' passes through unchanged, and date handling stays off.
        if ((pattern != null) && pattern.contains("/"))
        {
            dateHandle = true;
            // Indexed by position in the original pattern. For "00/00/0000" the array has 10
            // entries, with true at 2 and 5, and the pattern returned is "00000000".
            datePosition = new boolean[pattern.length()];
            StringBuilder oPattern = new StringBuilder();
            char[] chars = pattern.toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                if (chars[i] == '/')
                    datePosition[i] = true;
                else
                    oPattern.append(chars[i]);
            }
            return oPattern.toString();
        }
        return pattern;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
    {
        // The number is formatted without slashes, and then the slashes are put back in from the
        // pattern positions.
        return addDateString(innerFormat.format(number, toAppendTo, pos));
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
    {
        return addDateString(innerFormat.format(number, toAppendTo, pos));
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition)
    {
        // Slashes are removed before parsing so that DecimalFormat sees only digits.
        return innerFormat.parse(fixDateString(source), parsePosition);
    }

    /**
     * Agrega la porcion de barra '/' de la fecha si el formateador es de fecha.
     * 
     * @param formatted numero formateado.
     * @return el numero formateado y marcado como fecha.
     */
    private StringBuffer addDateString(StringBuffer formatted)
    {
        if (!dateHandle)
            return formatted;
        // The formatted text is aligned to the end of the original pattern. For "01022023" (8
        // characters) against a 10-position pattern, ini is 2. Inserting at 2 gives "01/022023",
        // and inserting at 5 then gives "01/02/2023". ini is worked out once, before the buffer
        // grows. Positions are counted from the start of the buffer, so it should hold only this
        // number.
        int ini = datePosition.length - formatted.length();
        for (int i = ini; i < datePosition.length; i++)
        {
            if (datePosition[i])
                formatted.insert(i, '/');
        }
        return formatted;
    }

    /**
     * Corrige la posible cadena leida por la AS400 si tiene los '/' de fecha antes de conseguir
     * los datos numericos.
     * 
     * @param source cadena a leer.
     * @return la cadena formateada en caso de ser necesario.
     */
    private String fixDateString(String source)
    {
        // A null source is returned as it is and left for the inner parser to handle.
        if (dateHandle && (source != null))
            return source.replace("/", "");
        return source;
    }

    /**
     * Define si el resultado leido es un numero grande (Big Decimal)
     * 
     * @param value True si el resultado es grande (delega el metodo en el interno)
     */
    public void setParseBigDecimal(boolean value)
    {
        innerFormat.setParseBigDecimal(value);
    }

    /**
     * Define el prefijo utilizado para los numeros negativos.
     * 
     * @param prefix prefijo de numeros negativos.
     */
    public void setNegativePrefix(String prefix)
    {
        innerFormat.setNegativePrefix(prefix);
    }

    /**
     * Define el sufijo para los numeros negativos.
     * 
     * @param suffix sufijo de numeros negativos
     */
    public void setNegativeSuffix(String suffix)
    {
        innerFormat.setNegativeSuffix(suffix);
    }
}
