/*
 * Holds one cloud device as read by DipositivosNubeActivity: serial number, type, index, online
 * flag, operating mode and id, all set by the constructor.
 */
package com.weltenex.controldeacceso;

public class DispositivosNube {
    String numero_serie = "";
    String tipo = "";
    int indice = 0;
    boolean en_linea = false;
    String funcionamiento = "";
    String id = "";

    public DispositivosNube(String numero_serie, String tipo, int indice, boolean en_linea, String funcionamiento, String id){
        this.numero_serie = numero_serie;
        this.tipo = tipo;
        this.indice = indice;
        this.en_linea = en_linea;
        this.funcionamiento = funcionamiento;
        this.id = id;
    }
}
