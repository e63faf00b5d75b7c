/*
 * The URLs of tool configurations and the resources matched against them: an optional scheme,
 * optional login, a host (name, IPv4 or bracketed IPv6) with an optional port, then an optional
 * path, query and fragment. A URL without a scheme, such as github.com/org/repo, parses too.
 */
grammar Url;

url
    : uri EOF
    ;

uri
    : (scheme '://')? login? hostPort path? query? frag?
    ;

scheme
    : string
    ;

hostPort
    : host (':' port)?
    ;

host
    : hostname
    ;

hostname
    : string         # DomainNameOrIPv4Host
    | '[' v6host ']' # IPv6Host
    ;

v6host
    : (string | ':')+
    ;

port
    : DIGITS
    ;

path
    : ('/' segment?)+
    ;

user
    : string
    ;

login
    : user (':' password)? '@'
    ;

password
    : string
    ;

frag
    : '#' string?
    ;

query
    : '?' search?
    ;

search
    : searchparameter ('&' searchparameter)*
    ;

searchparameter
    : string ('=' string?)?
    ;

segment
    : string
    ;

string
    : STRING
    | DIGITS
    ;

DIGITS
    : [0-9]+
    ;

STRING
    : [a-zA-Z0-9._~%+!$'()*,;-]+
    ;
