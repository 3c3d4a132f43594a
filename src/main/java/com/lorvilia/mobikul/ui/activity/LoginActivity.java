package com.lorvilia.mobikul.ui.activity;

public class LoginActivity extends BaseActivity {
}
