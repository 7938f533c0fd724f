package ir.valvonix.tv.data
