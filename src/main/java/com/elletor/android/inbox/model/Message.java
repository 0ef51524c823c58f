package com.elletor.android.inbox.model;

public class Message extends BaseMessage {
}
