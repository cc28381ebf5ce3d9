package it.dortalin.miao

// Un miagolio apparso all'ascolto.
data class Evento(var id:Long=0, var ts:Long=0,
                  var vec:FloatArray=FloatArray(Sintesi.glodimensioni), // identità del suono
                  var stato:String="", var conf:Float=0f,
                  var etichetta:String?=null, var nonso:Boolean=false,
                  var gruppo:Int=-1, var fonti:String="")
