#!/usr/bin/env python3
"""Stand-in for the secure payment device; it is not the device and holds none of its logic.

It opens a pseudo-terminal in raw mode, prints the path of its slave end as the first line of
stdout and answers on the master end, following the wire of DeviceController and CommandCode.
Each command received and each answer sent is printed on stderr, a line each.

    python3 stubs/device.py [--attack]

--attack: answers every status query with RESP_SECURITY_ATTACK, as a tampered device does.
"""
import os
import sys
import threading
import tty

STX, ETX, SIG = 0x02, 0x03, 0x2F
CLOSE, QUERY_STATUS, BEGIN_TRANSACTION, END_TRANSACTION, CANCEL = 0x10, 0x11, 0x12, 0x13, 0x14
RESP_PREPARED, RESP_BUSY_IN_TRANSACTION, RESP_HOLD_TRANSACTION = 0x20, 0x22, 0x23
RESP_TRANSACTION_ENDED, RESP_TRANSACTION_TIMEOUT = 0x25, 0x27
RESP_SECURITY_ATTACK, CMD_CANCEL_SUCCESS = 0x29, 0x2A
KEYS = b'\x01\x02'
KEY_INTERVAL_SECONDS = 0.1


def log(text):
    print(text, file=sys.stderr, flush=True)


def frame(cmd, serial, body):
    counted = cmd + bytes([SIG, serial]) + body
    rest = bytes.fromhex('%04d' % len(counted)) + counted + bytes([ETX])
    lrc = 0
    for b in rest:
        lrc ^= b
    return bytes([STX]) + rest + bytes([lrc])


class Device:
    def __init__(self, master, attack):
        self.master = master
        self.attack = attack
        self.lock = threading.Lock()
        self.timer = None
        self.stop_keys = threading.Event()

    def send(self, data, what):
        with self.lock:
            os.write(self.master, data)
        log('sent %s: %s' % (what, data.hex()))

    def read(self, n):
        data = b''
        while len(data) < n:
            data += os.read(self.master, n - len(data))
        return data

    def in_transaction(self):
        return self.timer is not None

    def leave_transaction(self):
        if self.timer is not None:
            self.timer.cancel()
            self.timer = None

    def transaction_timeout(self, timer):
        with self.lock:
            if self.timer is not timer:
                return
            self.timer = None
        self.send(bytes([RESP_TRANSACTION_TIMEOUT]), 'transaction timeout')

    def run(self):
        while True:
            code = self.read(1)[0]
            if code == QUERY_STATUS:
                log('received query status')
                answer = RESP_SECURITY_ATTACK if self.attack else (
                    RESP_HOLD_TRANSACTION if self.in_transaction() else RESP_PREPARED)
                self.send(bytes([answer]), 'status')
            elif code == BEGIN_TRANSACTION:
                seconds = int.from_bytes(self.read(2), 'big')
                log('received begin transaction of %d s' % seconds)
                if self.in_transaction():
                    self.send(bytes([RESP_BUSY_IN_TRANSACTION]), 'busy in transaction')
                else:
                    timer = threading.Timer(seconds, lambda: self.transaction_timeout(timer))
                    timer.daemon = True
                    self.timer = timer
                    timer.start()
                    self.send(bytes([RESP_HOLD_TRANSACTION]), 'hold transaction')
            elif code == END_TRANSACTION:
                log('received end transaction')
                self.leave_transaction()
                self.send(bytes([RESP_TRANSACTION_ENDED]), 'transaction ended')
            elif code == CANCEL:
                log('received cancel')
                self.stop_keys.set()
                self.send(bytes([CMD_CANCEL_SUCCESS]), 'cancel success')
            elif code == CLOSE:
                log('received close')
                self.stop_keys.set()
                self.leave_transaction()
            elif code == STX:
                self.command()
            else:
                log('skipped byte %02x' % code)

    def command(self):
        length = self.read(2)
        counted = self.read(int(length.hex()))
        tail = self.read(2)
        cmd, serial, data = counted[:2], counted[3], counted[4:]
        log('received frame: %s' % (bytes([STX]) + length + counted + tail).hex())
        if cmd == KEYS:
            self.stop_keys = threading.Event()
            threading.Thread(target=self.keys, args=(serial, data, self.stop_keys), daemon=True).start()
        else:
            self.send(frame(cmd, serial, b'00' + data), 'echo')

    def keys(self, serial, keys, stop):
        for i in range(len(keys)):
            if stop.wait(KEY_INTERVAL_SECONDS):
                return
            self.send(frame(KEYS, serial, b'08' + keys[i:i + 1]), 'key')
        if not stop.wait(KEY_INTERVAL_SECONDS):
            self.send(frame(KEYS, serial, b'00' + keys), 'keys done')


def main():
    master, slave = os.openpty()
    tty.setraw(slave)
    print(os.ttyname(slave), flush=True)
    Device(master, '--attack' in sys.argv[1:]).run()


if __name__ == '__main__':
    main()
