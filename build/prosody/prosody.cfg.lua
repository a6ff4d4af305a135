-- The XMPP server the app signs in to when it runs on this machine (tests included): loopback
-- only, plain sign-in without TLS, one host, its rooms, private storage for the address book, and
-- vCards for avatars. Started by build/prosody.sh, which also makes the accounts.
local dir = "/tmp/prosody-androidtablet"
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = dir
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = false

modules_enabled = { "roster", "saslauth", "disco", "private", "vcard", "posix" }
modules_disabled = { "s2s" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
