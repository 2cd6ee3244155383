/*
 * Keeps a set of listeners as a hand-built singly linked list, with the newest entry at the head.
 * Items are compared with equals, and add unlinks any equal entry first, so each item appears at
 * most once. forEach calls every listener in turn, newest first. A listener that throws is logged
 * and skipped, and the rest still run.
 */
package com.cleversolutions.basement

open class Event<T> {

    class Node<T>(
        val value: T,
        var next: Node<T>?
    )

    var root: Node<T>? = null
        private set

    /**
     * Re-adding an existing item moves it to the front rather than duplicating it.
     */
    fun add(item: T) {
        remove(item)
        root = Node(item, root)
    }

    /**
     * Unlinks only the first match, which is enough because add never leaves duplicates.
     */
    fun remove(item: T) {
        var prev: Node<T>? = null
        var curr = root
        while (curr != null) {
            if (curr.value == item) {
                if (prev == null) {
                    root = curr.next
                } else {
                    prev.next = curr.next
                }
                return
            }
            prev = curr
            curr = curr.next
        }
    }

    inline fun isEmpty(): Boolean = root == null
    inline operator fun plus(item: T): Event<T> {
        add(item)
        return this
    }

    inline operator fun minus(item: T): Event<T> {
        remove(item)
        return this
    }

    operator fun plusAssign(item: T) = add(item)

    operator fun minusAssign(item: T) = remove(item)

    /**
     * When this list is empty it takes the other list's node chain directly instead of copying it.
     * Otherwise each value is pushed to the front, so the order reverses: [A] plus [B, C] gives
     * [C, B, A].
     */
    operator fun plus(another: Event<T>): Event<T> {
        val anotherNode = another.root
        if (root == null) {
            root = anotherNode
        } else {
            var nextNode = anotherNode
            while (nextNode != null) {
                add(nextNode.value)
                nextNode = nextNode.next
            }
        }
        return this
    }

    inline fun forEach(operation: (T) -> Unit) {
        var nextNode = root
        while (nextNode != null) {
            val thisNode = nextNode
            // Next is read before the call, so a listener that removes itself does not break the
            // walk.
            nextNode = thisNode.next
            try {
                thisNode.value.apply(operation)
            } catch (ex: Throwable) {
                ex.logException("SafeEvent")
            }
        }
    }

    operator fun contains(item: T): Boolean {
        var nextNode = root
        while (nextNode != null) {
            if (nextNode.value == item) return true
            nextNode = nextNode.next
        }
        return false
    }

    fun count(): Int = root?.run {
        var count = 1
        var nextNode = next
        while (nextNode != null) {
            count++
            nextNode = nextNode.next
        }
        return count
    } ?: 0

}
