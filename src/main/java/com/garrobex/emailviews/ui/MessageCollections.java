package com.garrobex.emailviews.ui;

import app.conversation.ConversationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds lists of message ids and selected ids, a set of unique ids, and two lookups of
 * conversation messages, one by id and one ordered by position; nothing here keeps them consistent
 * with each other.
 */
class MessageCollections {
	public List<Long> messageIds = new ArrayList<>();
	public List<Long> selectedIds = new ArrayList<>();
	public HashSet<Long> uniqueIds = new HashSet<>();

	public HashMap<Long, ConversationMessage> messagesById = new HashMap<>();
	public TreeMap<Integer, ConversationMessage> messagesByPosition = new TreeMap<>();

}
