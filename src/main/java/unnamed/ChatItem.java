package unnamed;

/**
 * One item linked into a chat line ("[i:n]" in ChatScreen's text): its kind, id, name, alias and
 * size, sent in that order with the message.
 */
class ChatItem {
    final ChatScreen owner;
    byte kind;
    int id;
    String name;
    String alias;
    int size;

    ChatItem(ChatScreen owner, byte kind, int id, String name, String alias, int size) {
        this.owner = owner;
        this.kind = kind;
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.size = size;
    }
}
