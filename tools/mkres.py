# Makes the resources the programs bundle (src/main/resources) in the record formats that
# unnamed.TylvCodec reads: python3 tools/mkres.py. The RSA public key files (/rsapublickey.mod,
# /rsapublickey.exp, /keyid.dat) are not made here: they hold the public half of the stand-in
# server's key, whose private half is stubs/server/ServerKey.java.
import os
import struct
class S(int): pass
class I(int): pass
class L(int): pass
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b
def enc(v):
    out = bytearray()
    if v is None: out += b'\x0a'
    elif isinstance(v, S): out += b'\x02' + struct.pack('>h', v)
    elif isinstance(v, I): out += b'\x03' + struct.pack('>i', v)
    elif isinstance(v, L): out += b'\x04' + struct.pack('>q', v)
    elif isinstance(v, str): out += b'\x05' + utf(v)
    elif isinstance(v, (bytes, bytearray)): out += b'\x07' + struct.pack('>i', len(v)) + bytes(v)
    elif isinstance(v, dict):
        if not v: out += b'\x0a'
        else:
            out += b'\x09'
            for k, x in v.items(): out += utf(k) + utf(x)
            out += b'\xff'
    elif isinstance(v, list):
        if not v: out += b'\x0a'
        else:
            out += b'\x08'
            for x in v: out += enc(x)
            out += b'\xff'
    else: raise TypeError(type(v))
    return bytes(out)
def encode(top): return enc(top)

import zlib
def png(w, h, rgba):
    raw = b''.join(b'\x00' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')

R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
def w(name, data):
    open(os.path.join(R, name), 'wb').write(data)

grey = png(8, 8, (0x80, 0x80, 0x80, 0xff))
# theme: 27 slots
t = [None] * 27
t[0] = 'min'
t[3] = I(0x003366); t[4] = S(3); t[5] = I(0x003366)
t[7] = I(0xFFFFFF); t[8] = S(2); t[9] = I(0x000000)
t[10] = I(0xCCE0FF); t[11] = I(0x3366CC); t[12] = S(3); t[13] = I(0xFFFFFF)
t[14] = I(0xEEEEEE); t[15] = I(0x99BBEE); t[16] = I(0x3366CC); t[18] = I(0x003366)
for i in range(19, 27): t[i] = grey
# the selection list's checked marks (19 single choice, 21 multiple) dark, its unchecked ones grey
t[19] = t[21] = png(8, 8, (0x20, 0x20, 0x20, 0xff))
w('min.thm', encode(t))

def packet(type_, params=None, validate=0):
    return [None, I(type_), params, S(validate)]

# a screen's title label
def title(text): return encode([I(0), S(0), I(-1), I(1), text])
# ListWidget: height %, active, data index, title font/colour, item font/colour,
# description font/colour, highlight, default icon, item packets, counter, then the widget action
def listw(items, *action):
    return encode([I(100), S(1), I(0), S(3), I(0x000000), S(2), I(0x000000), S(0), I(0x555555),
                   I(-1), None, items, S(0)] + list(action))
# FormPanel: height %, active, data index, fonts and colours, its children
def panel(index, children): return encode([I(100), S(1), I(index), S(-1), I(0), S(-1), I(0), children, None])
label = title('Home')
# the home list's items change (the catalogue adds services), so each item's parameters go with the
# widget's one action, 3: the item's content if on the phone, else its Client Action Id
lst = listw(None, [packet(3, {'Client Action Id': '21'})])
home = ['home', S(1),
        [['Select', packet(7)], ['Exit', packet(1)]],
        [[I(9), label]],
        [[I(3), lst]],
        None]
w('home.scr', encode(home))
# About: no content on the phone, so its info (8)
about = {'INFO_HEADER': 'About', 'INFO_DESCRIPTION': 'A MIDP 2.0 application.', 'Content Type': 'about',
         'Content Id': 'main', 'Client Action Id': '8',
         'detachedItemPk': 'about', 'serviceStatus': '1', 'serviceprefix': 'about-'}
# Services: its screens and content come from the server (228)
services = {'Screen Id': 'services', 'Content Type': 'services', 'Content Id': 'main', 'Client Action Id': '228',
            'detachedItemPk': 'services', 'serviceStatus': '1', 'serviceprefix': 'services-'}
menu = encode(['No items', 'Menu', [['About', 'About this application', None, about],
                                    ['Services', 'From the server', None, services]], None])
# the home list (homescreencontenttype/dsdcontenttypes startup, id main); with a catalogPrefix P the
# start content is P-startup (AppSettings.startupId)
for t_ in ('startup', 'ri-startup'):
    w(t_ + '_main.cnt', encode([t_, 'main', I(1), [menu]]))
# GprsApplication's home screen and list (its JAD's StartUpScreenId and homeScreen): its jobs through
# ids its own factories run (ElementCreator's and ActionFactory's): the GPRS check (24), the
# stand-in's news (21, opened in a bundled screen), the PIN login (its login screen, 200 Service Id 2)
# and a payment (101, then 200 Service Id 500; offline it leads to the login screen first). Its start
# content is gprs-startup/main, the jobs a device not yet activated can do (the login needs the salt
# the activation stores); an upgraded start of a logged-in device opens main/main (LaunchAction), with
# the login and the payment, to which its GPRS check (an item's parameters win over the packet's) and
# a payment's Finish return.
home_ = {'Screen Id': 'gprs-home', 'Content Type': 'gprs-startup', 'Content Id': 'main'}
gprs = {k + ' After Success': v for k, v in home_.items()}
gprs.update(home_)
pay = {'Service Id': '500', 'Server Action Name': 'PayAction', 'Comms Scheme': 'HTTPS_MAC',
       'NextActionId': '200', 'UseForTx': '', 'CheckForLogin': 'NotClubbed', 'SetTxServiceName': 'Recharge',
       'SetTxUserConfirmation': '1', 'IncludeInputs': 'mobilenumber', 'Screen Id': 'receipt screen',
       'CheckForPending': ''}
glst = listw([packet(8), packet(24, gprs), packet(21, {'Screen Id': 'news', 'Content Type': 'news', 'Content Id': 'today'}),
              packet(3, {'Screen Id': 'gprs-login screen'}), packet(101, pay)])
w('gprs-home.scr', encode(['gprs-home', S(1), [['Select', packet(7)], ['Exit', packet(1)]], [[I(9), label]],
                           [[I(3), glst]], None]))
def gmenu(check, *more):
    return encode(['No items', 'Menu', [['About', 'About this application', None, about],
                                        ['GPRS check', 'Over HTTP', None, check],
                                        ['News', 'From the server', None, None]] + list(more), None])
w('gprs-startup_main.cnt', encode(['gprs-startup', 'main', I(1), [gmenu(None)]]))
w('main_main.cnt', encode(['main', 'main', I(1), [gmenu({'Content Type After Success': 'main'},
    ['Log in', 'With the PIN', None, None],
    ['Pay', 'Recharge 50.00', None, {'amount': '50', 'mobilenumber': '9800000002'}])]]))
def plain(name, text, body=None):
    w(name + '.scr', encode([name, S(0), [['Back', packet(2)]], [[I(9), title(text)]], body, None]))
plain('news', 'News', [[I(3), listw(None)]])
plain('receipt screen', 'Receipt', [[I(3), listw(None)]])
# the pending screen a payment whose log is kept shows (ServiceAction.showServiceInfo: the service's
# name and date lines), with GprsApplication's transaction ids: Resend (102) and Finish (103)
def pline(n): return [I(1), encode([I(0), S(0), I(n), S(-1), I(0), '', I(0)])]
w('pending screen.scr', encode(['pending screen', S(0),
                                [['Resend', packet(102, {'Screen Id': 'receipt screen'})],
                                 ['Finish', packet(103, dict(home_, NextActionId='3', Cancel='', **{'Content Type': 'main'}))]],
                                [[I(9), title('Pending')]], [[I(10), panel(0, [pline(0), pline(1)])]], None]))
# the screens GprsApplication's routes name, prefixed with its catalogPrefix (onReady)
for n_ in ('pcw', 'change pin screen', 'unlock screen'):
    plain('gprs-' + n_, n_)
# The login screen: GprsApplication's start screen for an active device (LaunchAction stores it
# before onReady prefixes Screens.loginScreen) and where the program's account errors lead: a PIN
# field (FormPanel 10 holding a password TextInputWidget 2 named LOGINPIN, typed in the phone's
# TextBox) and Login, the PIN login (200, Service Id 2: validated, and MAC'd with the PIN-derived key
# as the stand-in's own account login sends it), after which GprsApplication's home list for a
# logged-in device shows (homeScreen, main, main, as LaunchAction stores it). gprs-login screen is the
# same, under the name GprsApplication's routes give it.
pin = encode([I(0), S(1), I(-1), 'LOGINPIN', I(0x10000), I(4), I(4), 'PIN', None])
form = panel(-1, [[I(2), pin]])
login = {'Service Id': '2', 'Server Action Name': 'LoginAction', 'Comms Scheme': 'HTTPS_MAC',
         'Screen Id': 'gprs-home', 'Content Type': 'main', 'Content Id': 'main'}
for n_ in ('login screen', 'gprs-login screen'):
    w(n_ + '.scr', encode([n_, S(1), [['Login', packet(200, login, 1)], ['Exit', packet(1)]],
                           [[I(9), title('Login')]], [[I(10), form]], None]))
prog = encode([I(100), S(0), I(0), S(2), I(0x000000), I(0x3366CC), I(0)])
w('progressbar screen.scr', encode(['progressbar screen', S(0), None, None, [[I(7), prog]], None]))
w('listoffilesnottoberemoved.txt', b'screen')
# what an upgrade deletes by name (AppUpgrader.removeListedFiles): the pending screen a server may have
# stored, so that GprsApplication, a later version on the other program's stores, shows its own
w('listoffilestoberemoved.txt', b'pending screen')
w('splash.png', png(64, 64, (0x00, 0x33, 0x66, 0xff)))
# one bundled ad (AdStore.loadPreloadedAds, [[ad]]): [id, type 3 (splash), flags 1 start | 2 home | 8 exit,
# image, name, expiry, by name 0]; ids 100-200 are never evicted
w('preloaded.ads', encode([[[L(101), S(3), I(11), png(48, 48, (0xcc, 0x66, 0x00, 0xff)), 'welcome', None, S(0)]]]))
# Where the terminate service (Service Id 6) leads once it has wiped the stores, when nothing can be
# fetched any more: a text and Exit, with its content (terminate successful, terminate successful)
done = panel(-1, [[I(1), encode([I(0), S(0), I(-1), S(-1), I(0), 'Your account has been terminated.', I(0)])]])
w('terminate successful screen.scr', encode(['terminate successful screen', S(0), [['Exit', packet(1)]],
                                             [[I(9), title('Account')]],
                                             [[I(10), done]], None]))
w('terminate successful_terminate successful.cnt',
  encode(['terminate successful', 'terminate successful', I(1), [None]]))
print('resources written')
