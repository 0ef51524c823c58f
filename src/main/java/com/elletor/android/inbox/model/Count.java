package com.elletor.android.inbox.model;

public class Count {
}
