/*
 * Compares map entries by their Float value in reverse, so sorting puts the highest score first.
 */
package it.dortalin.miao

class OrdinePunteggiRisposta<T> : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            return compareValues((b as Map.Entry<T, Float>).value, (a as Map.Entry<T, Float>).value)
        }
    }
