# A DIA device with one channel, "counter", that counts up.
class CounterDevice(object):
    def __init__(self, name, core_services):
        self.name = name
        self.counter = 0

    def tick(self):
        self.counter += 1
        return self.counter
