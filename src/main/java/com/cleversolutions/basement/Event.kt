/*
 * Keeps listeners in insertion order: add appends at the tail, and remove unlinks the first match.
 */
package com.cleversolutions.basement

/**
 * Listeners in a linked list: walk from [root] through each node's next.
 */
class Event<T> {
    class Node<T>(val value: T) {
        var next: Node<T>? = null
            internal set
    }

    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        val node = Node(listener)
        var last = root
        if (last == null) {
            root = node
            return
        }
        while (last!!.next != null) last = last.next
        last.next = node
    }

    @Synchronized
    fun remove(listener: T) {
        // Only the first equal node is removed, so a listener added twice stays in the list once.
        if (root?.value == listener) {
            root = root?.next
            return
        }
        var node = root
        while (node?.next != null && node.next?.value != listener) node = node.next
        // When nothing matches, node stops at the tail, whose next is null, so the list is
        // unchanged.
        node?.next = node?.next?.next
    }
}
