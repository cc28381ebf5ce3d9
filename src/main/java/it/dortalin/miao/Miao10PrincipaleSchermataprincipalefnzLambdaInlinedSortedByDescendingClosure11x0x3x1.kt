package it.dortalin.miao

class Miao10PrincipaleSchermataprincipalefnzLambdaInlinedSortedByDescendingClosure11x0x3x1<T> : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            // Arguments are swapped, so entries sort by Float value from highest to lowest.
            return compareValues(((b) as Map.Entry<T, Float>).value, ((a) as Map.Entry<T, Float>).value)
        }
    }
