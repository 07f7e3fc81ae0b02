/*
 * Holds one statistics record: a date, a total count, a peak-traffic label, and arrays of hours
 * and counts stored as the references passed in.
 */
package com.weltenex.controldeacceso;

public class Estadisticas {
    String fecha;
    int cantidad_total;
    String trafico_maximo;
    String[] horas;
    int[] cantidad;

    public Estadisticas(String fecha, int cantidad_total, String trafico_maximo, String[] horas, int[]cantidad){
        this.fecha = fecha;
        this.cantidad_total = cantidad_total;
        this.trafico_maximo = trafico_maximo;
        this.horas = horas;
        this.cantidad = cantidad;
    }
}
