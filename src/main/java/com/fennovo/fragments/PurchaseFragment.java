package com.fennovo.fragments;

/**
 * Declares no members; all behaviour comes from FennovoFragment.
 */
public class PurchaseFragment extends FennovoFragment {
}
