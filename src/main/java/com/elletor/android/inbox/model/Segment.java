package com.elletor.android.inbox.model;

public class Segment {
}
