package com.valrelor.beat;

public class Events$ChattingFriendClickEvent {
    private String selectedUserEncodedId = "";

    public Events$ChattingFriendClickEvent(String selectedUserEncodedId) {
        // The field default is always overwritten here, so a null argument stays null.
        this.selectedUserEncodedId = selectedUserEncodedId;
    }

    public String getSelectedUserEncodedId() {
        return selectedUserEncodedId;
    }
}
